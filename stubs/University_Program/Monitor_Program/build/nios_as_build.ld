/* Stand-in for the program's linker script for assembly programs: the reset and exception
   code at the CPU's vectors (--section-start), the code in the text memory and the data in the data
   memory at the addresses the program gives (--defsym nasys_program_mem, nasys_data_mem). */
SECTIONS
{
	.reset : { *(.reset) }
	.exceptions : { *(.exceptions) }
	.text nasys_program_mem : { *(.text) }
	.data nasys_data_mem : { *(.data) }
	.bss : { *(.bss) }
}
