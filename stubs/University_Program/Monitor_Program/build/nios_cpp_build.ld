/* Stand-in for the program's linker script for C programs: as for assembly programs, with
   the constant data after the code; the start-up code sets the stack to nasys_stack_top. */
ENTRY(_start)
SECTIONS
{
	.reset : { *(.reset) }
	.exceptions : { *(.exceptions) }
	.text nasys_program_mem : { *(.text) }
	.rodata : { *(.rodata) }
	.data nasys_data_mem : { *(.data) }
	.bss : { *(.bss) }
}
