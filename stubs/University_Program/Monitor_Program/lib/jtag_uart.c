/* Stand-in for the program's JTAG UART routine, compiled into a C program when a JTAG UART
   is chosen (_JTAG_UART_BASE is its base address): the C library's output goes to the UART. */
#define JTAG_UART_DATA (*(volatile unsigned int *) (_JTAG_UART_BASE))
#define JTAG_UART_CONTROL (*(volatile unsigned int *) (_JTAG_UART_BASE + 4))

int write(int file, const char *buffer, int length)
{
	for (int i = 0; i < length; i++)
	{
		while ((JTAG_UART_CONTROL & 0xffff0000) == 0)
			;
		JTAG_UART_DATA = buffer[i];
	}
	return length;
}
