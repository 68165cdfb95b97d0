# Stand-in for the program's assembly macros (included with .include "nios_macros.s").
# movia loads a 32-bit address, movi32 a 32-bit value, each into a register in two instructions.
	.macro movia reg, addr
	movhi \reg, %hiadj(\addr)
	addi \reg, \reg, %lo(\addr)
	.endm

	.macro movi32 reg, value
	movhi \reg, %hi(\value)
	ori \reg, \reg, %lo(\value)
	.endm
