#!/usr/bin/env python3
# Stand-in for the Nios II EDS GNU tool chain: nios2-elf-as, -ld, -gcc, -objcopy, -nm and -objdump
# (GNU binutils and gcc for nios2-elf) are links to this file, which acts as the tool it is called
# as. It does not encode instructions: every instruction becomes the nop word 0x0001883a, while
# labels, data, sections, symbols and the placement at the linker's addresses are real. Objects and
# ELF files are JSON; a real ELF file is handed on to the machine's binutils. C is checked and taken
# apart by the machine's gcc.
import json
import os
import re
import struct
import subprocess
import sys
import tempfile

NOP = 0x0001883a
REGS = {'r%d' % i for i in range(32)} | {'zero', 'at', 'et', 'bt', 'gp', 'sp', 'fp', 'ea', 'ba', 'ra'}
CTLS = {'ctl%d' % i for i in range(32)} | {'status', 'estatus', 'bstatus', 'ienable', 'ipending', 'cpuid'}
CUSTOM_REGS = REGS | {'c%d' % i for i in range(32)}
OPS = {}
for spec, names in (
		('r,r,r', 'add and cmpeq cmpge cmpgeu cmpgt cmpgtu cmple cmpleu cmplt cmpltu cmpne div divu mul '
			'mulxss mulxsu mulxuu nor or rol ror sll sra srl sub xor'),
		('r,r,i', 'addi andhi andi beq bge bgeu bgt bgtu ble bleu blt bltu bne cmpeqi cmpgei cmpgeui cmpgti '
			'cmpgtui cmplei cmpleui cmplti cmpltui cmpnei muli orhi ori rdprs roli slli srai srli subi xorhi xori'),
		('r,m', 'ldb ldbio ldbu ldbuio ldh ldhio ldhu ldhuio ldw ldwio stb stbio sth sthio stw stwio'),
		('r,i', 'movhi movi movia movui'), ('r,r', 'mov wrprs'), ('r', 'callr jmp nextpc flushi initi'),
		('i', 'br call jmpi'), ('m', 'flushd flushda initd initda'), ('', 'bret eret flushp nop ret sync'),
		('r,c', 'rdctl'), ('c,r', 'wrctl'), ('?', 'break trap'), ('i,x,x,x', 'custom')):
	OPS.update(dict.fromkeys(names.split(), spec))
DATA = {'.byte': 1, '.hword': 2, '.short': 2, '.word': 4, '.long': 4, '.int': 4}
FUNCS = {'hi': lambda v: v >> 16 & 0xffff, 'lo': lambda v: v & 0xffff,
	'hiadj': lambda v: (v >> 16) + (v >> 15 & 1) & 0xffff, 'gprel': lambda v: v}
TOKEN = re.compile(r'\s*(?:(0[xX][0-9a-fA-F]+|0[bB][01]+|\d+)|%?([A-Za-z_.$][\w.$]*)(\s*\()?|(<<|>>|[-+*/%&|^~()]))')


class Undefined(Exception):
	"""A symbol that an expression names and nothing defines."""


def parse_expr(text):
	"""Translates an expression into Python code; returns (code, names). ValueError if it is bad."""
	out, names, pos = [], [], 0
	while text[pos:].strip():
		m = TOKEN.match(text, pos)
		if not m:
			raise ValueError(text)
		pos = m.end()
		num, name, call, op = m.groups()
		if num:
			out.append(str(int(num, 8) if re.fullmatch(r'0\d+', num) else int(num, 0)))
		elif name and call and name in FUNCS:
			out.append('F_%s(' % name)
		elif name:
			if name in REGS or call or m.group().lstrip().startswith('%'):
				raise ValueError(name)
			names.append(name)
			out.append('S(%r)' % name)
		else:
			out.append('//' if op == '/' else op)
	try:
		return compile(' '.join(out), '<expr>', 'eval'), names
	except SyntaxError:
		raise ValueError(text)


def evaluate(text, lookup):
	"""Evaluates an expression, looking its symbols up through lookup (which raises Undefined)."""
	env = {'__builtins__': {}, 'S': lookup}
	env.update(('F_' + k, f) for k, f in FUNCS.items())
	return eval(parse_expr(text)[0], env)


def split_args(text):
	"""Splits operands at the commas outside parentheses and quotes."""
	parts, depth, quote, cur = [], 0, False, ''
	for i, c in enumerate(text):
		if c == '"' and (i == 0 or text[i - 1] != '\\'):
			quote = not quote
		elif not quote:
			depth += (c == '(') - (c == ')')
			if c == ',' and depth == 0:
				parts.append(cur.strip())
				cur = ''
				continue
		cur += c
	return parts + [cur.strip()] if text.strip() else []


def statements(line):
	"""Splits a source line at ';' and cuts its '#' comment, both outside strings."""
	parts, quote, cur = [], False, ''
	for i, c in enumerate(line):
		if c == '"' and (i == 0 or line[i - 1] != '\\'):
			quote = not quote
		elif not quote and c in '#;':
			parts.append(cur)
			cur = ''
			if c == '#':
				return parts
			continue
		cur += c
	return parts + [cur]


class Assembler:
	"""Assembles source files into one object."""

	def __init__(self, incdirs):
		self.incdirs = incdirs
		self.sections = {'.text': bytearray(), '.data': bytearray(), '.bss': bytearray()}
		self.sec = '.text'
		self.symbols, self.globals, self.macros = {}, set(), {}
		self.relocs, self.lines, self.messages = [], [], []
		self.macro = None
		self.ended = False

	def error(self, loc, msg):
		self.messages.append('%s:%d: Error: %s' % (loc[0], loc[1], msg))

	def assemble(self, path, shown, text=None):
		"""Assembles a file (or the given text under its name) into this object."""
		if text is None:
			with open(path) as f:
				text = f.read()
		text = re.sub(r'/\*.*?\*/', lambda m: '\n' * m.group().count('\n'), text, flags=re.S)
		for number, line in enumerate(text.split('\n'), 1):
			for st in statements(line):
				if not self.ended:
					self.statement(st, (shown, number, os.path.abspath(path)))

	def statement(self, st, loc):
		if self.macro is not None:
			if re.match(r'\s*\.endm\b', st, re.I):
				self.macros[self.macro[0]] = self.macro[1:]
				self.macro = None
			else:
				self.macro[2].append(st)
			return
		while (m := re.match(r'\s*([A-Za-z_.$][\w.$]*)\s*:', st)):
			self.define(m.group(1), {'sec': self.sec, 'off': len(self.sections[self.sec])}, loc)
			st = st[m.end():]
		m = re.match(r'\s*(\S+)\s*(.*)', st)
		if not m:
			return
		word, args = m.group(1), m.group(2).strip()
		op = word.lower()
		if op in self.macros:
			params, body = self.macros[op]
			values = split_args(args)
			for st in body:
				for i, param in sorted(enumerate(params), key=lambda p: -len(p[1])):
					name, _, default = param.partition('=')
					st = st.replace('\\' + name, values[i] if i < len(values) and values[i] else default)
				self.statement(st, loc)
		elif op.startswith('.'):
			self.directive(op, args, loc)
		elif op in OPS:
			self.instruction(op, args, loc)
		else:
			self.error(loc, "unknown opcode `%s'" % word)

	def define(self, name, value, loc):
		if name in self.symbols and 'sec' in self.symbols[name]:
			self.error(loc, "symbol `%s' is already defined" % name)
		else:
			self.symbols[name] = value

	def align(self, size):
		data = self.sections[self.sec]
		data += bytes(-len(data) % size)

	def absolute(self, text, loc):
		"""Evaluates an expression that must be known now (.equ symbols only), or reports it."""
		def lookup(name):
			if 'expr' not in self.symbols.get(name, {}):
				raise Undefined(name)
			return evaluate(self.symbols[name]['expr'], lookup)
		try:
			return evaluate(text, lookup)
		except (ValueError, Undefined, RecursionError):
			self.error(loc, 'bad expression')

	def emit(self, size, text, loc):
		"""Places a data value; one that names symbols is filled in by the linker."""
		self.align(size)
		try:
			names = parse_expr(text)[1]
		except ValueError:
			return self.error(loc, 'bad expression')
		data = self.sections[self.sec]
		if names:
			self.reloc(len(data), size, text, loc)
		value = 0 if names else self.absolute(text, loc) or 0
		data += (value & (1 << 8 * size) - 1).to_bytes(size, 'little')

	def reloc(self, off, size, text, loc):
		self.relocs.append({'sec': self.sec, 'off': off, 'size': size, 'expr': text, 'file': loc[0], 'line': loc[1]})

	def directive(self, op, args, loc):
		parts = split_args(args)
		if op in ('.text', '.data', '.bss', '.section'):
			self.sec = parts[0] if op == '.section' and parts else op
			self.sections.setdefault(self.sec, bytearray())
		elif op in ('.global', '.globl'):
			self.globals.update(parts)
		elif op in ('.extern', '.type', '.size', '.file'):
			pass
		elif op == '.end':
			self.ended = True
		elif op == '.include':
			name = args.strip('"')
			for d in [''] + self.incdirs:
				if os.path.isfile(os.path.join(d, name)):
					return self.assemble(os.path.join(d, name), os.path.join(d, name))
			self.error(loc, "can't open %s for reading: No such file or directory" % name)
		elif op == '.macro':
			words = args.replace(',', ' ').split()
			self.macro = (words[0].lower(), words[1:], []) if words else self.error(loc, 'missing macro name')
		elif op in ('.equ', '.set'):
			name, _, text = args.partition(',')
			try:
				parse_expr(text)
				self.symbols[name.strip()] = {'expr': text.strip()}
			except ValueError:
				self.error(loc, 'bad expression')
		elif op in DATA:
			for p in parts:
				self.emit(DATA[op], p, loc)
		elif op in ('.ascii', '.asciz', '.string'):
			for p in parts:
				if not re.fullmatch(r'".*"', p):
					return self.error(loc, 'expected quoted string')
				self.sections[self.sec] += p[1:-1].encode().decode('unicode_escape').encode('latin-1') \
					+ (b'\0' if op != '.ascii' else b'')
		elif op in ('.skip', '.space', '.align') and parts:
			n = self.absolute(parts[0], loc)
			fill = self.absolute(parts[1], loc) if len(parts) > 1 else 0
			data = self.sections[self.sec]
			if n is not None and fill is not None:
				data += bytes([fill & 0xff]) * (n if op != '.align' else -len(data) % (1 << n))
		else:
			self.error(loc, "unknown pseudo-op: `%s'" % op)

	def instruction(self, op, args, loc):
		kinds = OPS[op].split(',') if OPS[op] else []
		operands = split_args(args)
		if kinds == ['?']:
			kinds = ['i'] * min(len(operands), 1)
		if len(operands) != len(kinds):
			return self.error(loc, "wrong number of operands for `%s'" % op)
		names = []
		for kind, text in zip(kinds, operands):
			if kind == 'm':
				m = re.fullmatch(r'(.*)\(\s*(\w+)\s*\)', text)
				kind, text = ('i', m.group(1) or '0') if m and m.group(2) in REGS else ('r', text)
			if kind in 'rcx' and text not in {'r': REGS, 'c': CTLS, 'x': CUSTOM_REGS}[kind]:
				return self.error(loc, "unknown register `%s'" % text)
			if kind == 'i':
				try:
					names += parse_expr(text)[1]
				except ValueError:
					return self.error(loc, 'bad expression')
		self.align(4)
		data = self.sections[self.sec]
		size = 8 if op == 'movia' else 4
		self.lines.append([loc[2], loc[1], self.sec, len(data), size])
		for name in names:
			self.reloc(len(data), 0, name, loc)
		data += NOP.to_bytes(4, 'little') * (size // 4)

	def object(self, source):
		"""Returns the object: sections, symbols (with their scope), relocations and lines."""
		for name in self.globals:
			self.symbols.setdefault(name, {})
		symbols = {n: dict(s, glob=n in self.globals) for n, s in self.symbols.items() if s}
		return {'source': source, 'sections': {n: d.hex() for n, d in self.sections.items()},
			'symbols': symbols, 'relocs': self.relocs, 'lines': self.lines}


def write_json(path, value):
	with open(path, 'w') as f:
		json.dump(value, f)


def as_main(argv):
	"""nios2-elf-as [--gstabs] [-I dir]... -o out.o source.s"""
	incdirs, out, sources = [], 'a.out', []
	args = iter(argv)
	for a in args:
		if a == '-o':
			out = next(args, out)
		elif a.startswith('-I'):
			incdirs.append(a[2:] or next(args, ''))
		elif a.startswith('--g') or a == '-g':
			pass
		elif a.startswith('-'):
			print("nios2-elf-as: unrecognized option `%s'" % a, file=sys.stderr)
			return 1
		else:
			sources.append(a)
	asm = Assembler(incdirs)
	for source in sources:
		try:
			asm.assemble(source, source)
		except OSError:
			asm.messages.append("Error: can't open %s for reading: No such file or directory" % source)
	if asm.messages:
		print('%s: Assembler messages:' % (sources[0] if sources else '{standard input}'), file=sys.stderr)
		print('\n'.join(asm.messages), file=sys.stderr)
	if asm.messages or not sources:
		if os.path.exists(out):
			os.remove(out)
		return 1
	write_json(out, asm.object(os.path.abspath(sources[0])))
	return 0


def parse_script(path):
	"""Reads a linker script: ENTRY, symbol assignments and output sections with their inputs."""
	with open(path) as f:
		text = re.sub(r'/\*.*?\*/', ' ', f.read(), flags=re.S)
	entry = re.search(r'ENTRY\s*\(\s*([^\s)]+)\s*\)', text)
	outputs = [(name, addr.strip(), re.findall(r'[^\s()*]+', ' '.join(re.findall(r'\*\(([^)]*)\)', body))))
		for name, addr, body in re.findall(r'(\.[\w.]*)\s*([^:;{}]*?)\s*:\s*\{([^}]*)\}', text)]
	assigns = re.findall(r'([A-Za-z_][\w.]*)\s*=\s*([^;]+);', re.sub(r'\{[^{}]*\}', '', text))
	return entry and entry.group(1), outputs, assigns


def link(objects, options, libs=()):
	"""Links the objects; returns (elf or None, messages). options holds the ld command's values."""
	messages = []
	entry_name, outputs, assigns = parse_script(options['script']) if options['script'] else (None, [], [])
	abs_syms = dict(options['defsym'] + assigns)
	defined = set(abs_syms) | {n for o in objects for n, s in o['symbols'].items() if s['glob']}
	wanted = set(options['undefined']) | {n for o in objects for r in o['relocs']
		for n in parse_expr(r['expr'])[1] if n not in o['symbols']}
	members = {n: t for lib in libs for n, t in lib.items() if n in wanted - defined}
	if members:
		lib = {'source': 'libc', 'relocs': [], 'lines': [], 'sections': {'.text': '', '.data': ''}, 'symbols': {}}
		for n, t in sorted(members.items()):
			sec = '.data' if t in 'DB' else '.text'
			lib['symbols'][n] = {'sec': sec, 'off': len(lib['sections'][sec]) // 2, 'glob': True}
			lib['sections'][sec] += NOP.to_bytes(4, 'little').hex()
		objects = objects + [lib]

	def value(i, name, seen=()):
		"""A symbol's address or value as object i sees it (None: the global scope)."""
		s = objects[i]['symbols'].get(name) if i is not None else None
		j = i
		if not s:
			j, s = next(((j, o['symbols'][name]) for j, o in enumerate(objects)
				if name in o['symbols'] and o['symbols'][name]['glob']), (None, None))
		if name in seen or not (s or name in abs_syms):
			raise Undefined(name)
		if s and 'sec' in s:
			return where[j, s['sec']][2] + s['off']
		return evaluate(s['expr'] if s else abs_syms[name], lambda n: value(j, n, seen + (name,)))

	# Placement: the script's output sections in order, then the sections it does not name.
	where, layout, loc = {}, [], 0
	names = dict.fromkeys(s for o in objects for s in o['sections'])
	outputs += [(s, '', [s]) for s in names if not any(s in p for _, _, p in outputs)]
	for out, addr, patterns in outputs:
		pieces = [(i, s) for i, o in enumerate(objects) for s in o['sections'] if s in patterns and (i, s) not in where]
		start = evaluate(options['start'].get(out) or addr or '.', lambda n: loc if n == '.' else value(None, n))
		start += -start % 4
		data = bytearray()
		for i, s in pieces:
			data += bytes(-len(data) % 4)
			where[i, s] = (data, len(data), start + len(data))
			data += bytes.fromhex(objects[i]['sections'][s])
		if data:
			layout.append((out, start, data))
			loc = start + len(data)
	owners = set()
	for o in objects:
		for n in (n for n, s in o['symbols'].items() if s['glob']):
			if n in owners:
				messages.append("%s.o: multiple definition of `%s'" % (o['source'], n))
			owners.add(n)
	last = None
	for i, o in enumerate(objects):
		for r in o['relocs']:
			try:
				v = evaluate(r['expr'], lambda n: value(i, n))
			except Undefined as u:
				func = max(((s['off'], n) for n, s in o['symbols'].items()
					if s.get('sec') == r['sec'] and s['off'] <= r['off']), default=(0, None))[1]
				if func and (i, func) != last:
					messages.append("%s.o: In function `%s':" % (o['source'], func))
					last = (i, func)
				messages.append("%s:%d: undefined reference to `%s'" % (r['file'], r['line'], u.args[0]))
				continue
			data, at, _ = where[i, r['sec']]
			at += r['off']
			data[at:at + r['size']] = (v & (1 << 8 * r['size']) - 1).to_bytes(r['size'], 'little')
	if messages:
		return None, messages
	text = next((start for out, start, _ in layout if out == '.text'), 0)
	name = options['entry'] or entry_name or '_start'
	try:
		entry = value(None, name)
	except Undefined:
		entry = text
		if re.fullmatch(r'0[xX][0-9a-fA-F]+|\d+', name):
			entry = int(name, 0)
		else:
			messages.append('nios2-elf-ld: warning: cannot find entry symbol %s; defaulting to %08x' % (name, text))
	symbols = [[n, value(None, n), 'A'] for n in abs_syms]
	for i, o in enumerate(objects):
		for n, s in ((n, s) for n, s in o['symbols'].items() if not n.startswith('.L')):
			kind = 'a' if 'expr' in s else {'.bss': 'b', '.data': 'd', '.rodata': 'r'}.get(s['sec'], 't')
			try:
				symbols.append([n, value(i, n), kind.upper() if s['glob'] else kind])
			except Undefined:
				pass
	symbols += [[n, None, 'U'] for n in sorted(set(options['undefined']) - {s[0] for s in symbols})]
	lines = [[f, n, where[i, s][2] + off, size] for i, o in enumerate(objects) for f, n, s, off, size in o['lines']]
	return {'format': 'elf32-littlenios2', 'entry': entry, 'symbols': symbols, 'lines': lines,
		'sections': [{'name': n, 'addr': a, 'data': d.hex()} for n, a, d in layout]}, messages


def ld_options(argv):
	"""Reads ld's command line into the options of link(); returns (options, objects, error)."""
	options = {'defsym': [], 'start': {}, 'entry': None, 'undefined': [], 'script': None, 'out': 'a.out'}
	inputs = []
	args = iter(argv)
	for a in args:
		opt, eq, val = a.partition('=')
		if opt in ('--defsym', '--section-start', '-e', '-u', '--script', '-T', '-o'):
			val = val if eq else next(args, '')
			if opt == '--defsym':
				options['defsym'].append(tuple(val.split('=', 1)))
			elif opt == '--section-start':
				section, _, address = val.partition('=')
				options['start'][section] = address
			elif opt == '-u':
				options['undefined'].append(val)
			else:
				options[{'-e': 'entry', '-T': 'script', '--script': 'script', '-o': 'out'}[opt]] = val
		elif a.startswith('-') and a != '-g':
			return options, inputs, "nios2-elf-ld: unrecognized option '%s'" % a
		elif a != '-g':
			inputs.append(a)
	return options, inputs, None


def load(path, tool):
	"""Reads one of the stand-in's JSON files, or ends the tool with binutils' message."""
	try:
		with open(path) as f:
			return json.load(f)
	except OSError:
		message = "'%s': No such file" % path
	except ValueError:
		message = '%s: file format not recognized' % path
	print('nios2-elf-%s: %s' % (tool, message), file=sys.stderr)
	sys.exit(1)


def ld_main(argv):
	"""nios2-elf-ld [--defsym s=v] [--section-start .s=a] [-e sym] [-u sym] [--script f] -g -o out objs"""
	options, inputs, error = ld_options(argv)
	if error:
		print(error, file=sys.stderr)
		return 1
	elf, messages = link([load(p, 'ld') for p in inputs], options)
	return finish(elf, messages, options['out'])


def finish(elf, messages, out):
	"""Prints the linker's messages and writes the ELF file; returns the exit status."""
	for m in messages:
		print(m, file=sys.stderr)
	if elf is None:
		return 1
	write_json(out, elf)
	return 0


def host_sections(path):
	"""Reads the contents of the sections of a host (64-bit) ELF object."""
	with open(path, 'rb') as f:
		b = f.read()
	shoff, = struct.unpack_from('<Q', b, 0x28)
	size, count, names = struct.unpack_from('<HHH', b, 0x3a)
	heads = [struct.unpack_from('<IIQQQQ', b, shoff + i * size) for i in range(count)]
	strings = heads[names][4]
	return {b[strings + h[0]:b.index(b'\0', strings + h[0])].decode(): bytes(h[5]) if h[1] == 8 else b[h[4]:h[4] + h[5]]
		for h in heads}


def c_object(source, flags, obj):
	"""Compiles a C file with the machine's gcc (its messages are the compiler's) and turns the host
	object into a stand-in object: each function one word per statement line, globals as data."""
	result = subprocess.run(['gcc', '-c', '-g', '-fno-stack-protector', '-fno-diagnostics-show-caret',
		'-fdiagnostics-color=never'] + flags + ['-o', obj, source], stderr=subprocess.PIPE, text=True,
		env=dict(os.environ, LC_ALL='C'))
	sys.stderr.write(result.stderr)
	if result.returncode:
		return None
	host = host_sections(obj)
	rows = [(int(a, 16), int(n)) for f, n, a in re.findall(r'^(\S+)\s+(\d+)\s+(0x[0-9a-f]+|0)\b', subprocess.run(
		['objdump', '--dwarf=decodedline', obj], stdout=subprocess.PIPE, text=True).stdout, re.M)
		if f == os.path.basename(source)]
	text, symbols, relocs, lines = bytearray(), {}, [], []
	undefined = []
	nm = subprocess.run(['nm', '-S', '-l', obj], stdout=subprocess.PIPE, text=True).stdout
	for line in nm.splitlines():
		head, _, where = line.partition('\t')
		parts = head.split()
		kind, name, number = parts[-2], parts[-1], int(where.rsplit(':', 1)[1]) if where else 0
		if kind == 'U':
			undefined.append((name, number))
		elif kind in 'Tt':
			start, end = int(parts[0], 16), int(parts[0], 16) + int(parts[1], 16)
			numbers = list(dict.fromkeys(n for a, n in rows if start <= a < end)) or [number]
			symbols[name] = {'sec': '.text', 'off': len(text), 'glob': kind == 'T'}
			lines += [[os.path.abspath(source), n, '.text', len(text) + 4 * k, 4] for k, n in enumerate(numbers)]
			text += NOP.to_bytes(4, 'little') * len(numbers)
		elif kind in 'DdBbRrCcGgSs' and len(parts) == 4:
			sec = '.data' if kind in 'DdGg' else '.rodata' if kind in 'Rr' else '.bss'
			symbols[name] = {'sec': sec, 'off': int(parts[0], 16), 'glob': kind.isupper()}
	for name, number in undefined:
		off = max((l[3] for l in lines if l[1] <= number), default=0)
		relocs.append({'sec': '.text', 'off': off, 'size': 0, 'expr': name, 'file': source, 'line': number})
	sections = {s: host.get(s, b'').hex() for s in ('.data', '.rodata', '.bss')}
	sections['.text'] = text.hex()
	return {'source': os.path.abspath(source), 'sections': sections, 'symbols': symbols,
		'relocs': relocs, 'lines': lines}


STARTUP = '\t.global _start\n_start:\n\tmovia sp, nasys_stack_top\n\tcall main\n.Lstop:\n\tbr .Lstop\n'


def library(name):
	"""The symbols that a C library of the machine defines (name -> nm type letter), or None."""
	path = subprocess.run(['gcc', '-print-file-name=lib%s.so.6' % name], stdout=subprocess.PIPE,
		text=True).stdout.strip()
	if not os.path.isabs(path):
		return None
	out = subprocess.run(['nm', '-D', '--defined-only', path], stdout=subprocess.PIPE, text=True).stdout
	return {p[2].split('@')[0]: p[1].upper() for p in (l.split() for l in out.splitlines()) if len(p) == 3}


def gcc_main(argv):
	"""nios2-elf-gcc [flags] -o out.elf sources... [-Wl,ld options]: compiles, assembles and links."""
	out, sources, flags, ld_args, libs = 'a.out', [], [], [], ['c']
	args = iter(argv)
	for a in args:
		if a == '-o':
			out = next(args, out)
		elif a.startswith('-Wl,'):
			ld_args += a[4:].split(',')
		elif a.startswith('-l'):
			libs.append(a[2:])
		elif re.match(r'-([DUIOWf]|std=|ansi|pedantic)', a):
			flags.append(a)
		elif not a.startswith('-'):
			sources.append(a)
	startup = Assembler([])
	startup.assemble('crt0.s', 'crt0.s', STARTUP)
	startup.lines = []
	options, _, error = ld_options(ld_args + ['-o', out])
	objects, failed = [], error is not None
	with tempfile.TemporaryDirectory() as tmp:
		for i, source in enumerate(sources):
			if source.endswith('.s'):
				asm = Assembler([d[2:] for d in flags if d.startswith('-I')])
				asm.assemble(source, source)
				if asm.messages:
					print('%s: Assembler messages:\n%s' % (source, '\n'.join(asm.messages)), file=sys.stderr)
				obj = None if asm.messages else asm.object(os.path.abspath(source))
			else:
				obj = c_object(source, flags, os.path.join(tmp, '%d.o' % i))
			failed |= obj is None
			objects.append(obj)
	if failed or not sources:
		if error or not sources:
			print(error or 'nios2-elf-gcc: fatal error: no input files', file=sys.stderr)
		return 1
	libraries = [library(name) for name in libs]
	for name, lib in zip(libs, libraries):
		if lib is None:
			print('nios2-elf-ld: cannot find -l%s' % name, file=sys.stderr)
			print('collect2: ld returned 1 exit status', file=sys.stderr)
			return 1
	elf, messages = link([startup.object('crt0.s')] + objects, options, libraries)
	if elf is None:
		messages.append('collect2: ld returned 1 exit status')
	return finish(elf, messages, out)


def read_elf(tool, argv):
	"""Reads the ELF file that a tool's command names; a real ELF file goes to the machine's tool."""
	path = argv[-1] if tool != 'objcopy' else argv[-2]
	if os.path.isfile(path):
		with open(path, 'rb') as f:
			if f.read(4) == b'\x7fELF':
				os.execvp(tool, [tool] + argv)
	return load(path, tool)


def srec(kind, address, data):
	"""One Motorola S-record."""
	body = address.to_bytes(2 if kind == 0 else 4, 'big') + data
	return 'S%d%02X%s%02X' % (kind, len(body) + 1, body.hex().upper(), ~(len(body) + 1 + sum(body)) & 0xff)


def objcopy_main(argv):
	"""nios2-elf-objcopy -O srec in.elf out.srec"""
	elf = read_elf('objcopy', argv)
	if argv[:2] != ['-O', 'srec'] or len(argv) != 4:
		print('nios2-elf-objcopy: only -O srec IN OUT is known here', file=sys.stderr)
		return 1
	records = [srec(0, 0, os.path.basename(argv[3]).encode())]
	for s in elf['sections']:
		data = bytes.fromhex(s['data'])
		if not s['name'].startswith('.bss'):
			records += [srec(3, s['addr'] + i, data[i:i + 16]) for i in range(0, len(data), 16)]
	records.append(srec(7, elf['entry'], b''))
	with open(argv[3], 'w') as f:
		f.write('\n'.join(records) + '\n')
	return 0


def nm_main(argv):
	"""nios2-elf-nm [-n] file.elf"""
	symbols = read_elf('nm', argv)['symbols']
	symbols.sort(key=lambda s: (s[1] is not None, s[1] or 0, s[0]) if '-n' in argv else s[0])
	for name, value, kind in symbols:
		print('%8s %s %s' % ('' if value is None else '%08x' % value, kind, name))
	return 0


def objdump_main(argv):
	"""nios2-elf-objdump --dwarf=decodedline file.elf: the line table, one CU per source file."""
	elf = read_elf('objdump', argv)
	print('\n%s:     file format elf32-littlenios2\n\nContents of the .debug_line section:\n' % argv[-1])
	for source in dict.fromkeys(l[0] for l in elf['lines']):
		name = os.path.basename(source)
		print('CU: %s:\nFile name                            Line number    Starting address    View    Stmt'
			% source)
		end = None
		for _, number, addr, size in sorted((l for l in elf['lines'] if l[0] == source), key=lambda l: l[2]):
			if end is not None and addr != end:
				print('%-35s  %11s  %18s' % (name, '-', hex(end)))
			print('%-35s  %11d  %18s               x' % (name, number, hex(addr) if addr else '0'))
			end = addr + size
		print('%-35s  %11s  %18s\n' % (name, '-', hex(end)))
	return 0


if __name__ == '__main__':
	sys.exit(globals()[os.path.basename(sys.argv[0])[len('nios2-elf-'):] + '_main'](sys.argv[1:]))
