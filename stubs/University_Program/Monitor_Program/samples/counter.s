/* Sample program: counts up in register r2 forever. */
	.text
	.global	_start
_start:
	movi	r2, 0
loop:
	addi	r2, r2, 1
	br	loop
	.end
