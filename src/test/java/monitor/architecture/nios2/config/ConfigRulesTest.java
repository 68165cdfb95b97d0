/*
 * Checks how PTFFile resolves paths and rejects bad syntax, and when SystemConfig and
 * ProgramConfig report that they are valid or changed. parse writes text to a temporary file and
 * builds a PTFFile from it, so syntax errors surface from the constructor. The config test builds
 * objects directly, with no UI.
 */
package monitor.architecture.nios2.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** The rules the project jobs rest on: PTF paths and syntax, configuration changes. */
public class ConfigRulesTest {
	private static PTFFile parse(String text) throws Exception {
		Path file = Files.createTempFile("test", ".ptf");
		Files.writeString(file, text);
		return new PTFFile(file.toString());
	}

	@Test
	public void ptfPathsMatchTypesAndNamesAndBadFilesDoNotParse() throws Exception {
		// Path parts join a node type with an optional name: "MODULE sdram" picks that module,
		// while a part with a type alone still resolves to one property value.
		PTFFile ptf = new PTFFile(Paths.get(getClass().getResource("/project/system.ptf").toURI()).toString());
		assertEquals("0x00800000", ptf.getPropertyAt("SYSTEM\\MODULE sdram\\SLAVE s1\\SYSTEM_BUILDER_INFO\\Base_Address"));
		assertEquals("7.08", ptf.getPropertyAt("SYSTEM\\MODULE\\class_version"));
		PTFFile.NodeInfo root = ptf.getTree().getRootNode().value;
		// getNodeAt returns every matching node: six modules, and index 1 of MASTERED_BY is
		// cpu/instruction_master.
		assertEquals(6, root.getNodeAt("SYSTEM\\MODULE").size());
		assertEquals("cpu/instruction_master", root.getNodeAt(
				"SYSTEM\\MODULE cpu\\SLAVE\\SYSTEM_BUILDER_INFO\\MASTERED_BY").get(1).value.getName());
		// An unknown name gives an empty list from getNodeAt, but getPropertyAt throws
		// IllegalArgumentException for a missing module, property, slave or top-level node.
		assertTrue(root.getNodeAt("SYSTEM\\MODULE none\\SLAVE").isEmpty());
		for (String absent : new String[] { "SYSTEM\\MODULE none\\class", "SYSTEM\\MODULE cpu\\none",
				"SYSTEM\\MODULE leds\\SLAVE in\\SYSTEM_BUILDER_INFO\\Bus_Type", "none" }) {
			assertThrows(IllegalArgumentException.class, () -> ptf.getPropertyAt(absent), absent);
		}

		// # starts a comment outside quotes, so the first line and d are ignored; "b = ;" gives an
		// empty value, and braces and # inside quotes stay literal.
		PTFFile.NodeInfo small = parse("# x = 0;\nSYSTEM s\n{\n a = 1;\n b = ;\n c = \"{x # y}\"; # d = 2;\n}\n")
				.getSystemNode().value;
		assertEquals(List.of("1", "", "{x # y}"), List.of(small.getPropertyValue("a"),
				small.getPropertyValue("b"), small.getPropertyValue("c")));
		assertNull(small.getPropertyValue("d"));
		// Unbalanced braces, an unterminated string, a missing semicolon, extra names, a missing
		// property name, and a top level other than SYSTEM all throw ParseException, as does a
		// missing file.
		for (String bad : new String[] { "SYSTEM s {", "SYSTEM s { } }", "SYSTEM s { a = \"x; }",
				"SYSTEM s { a = 1 }", "SYSTEM s t u { }", "SYSTEM { = }", "MODULE m { }" }) {
			assertThrows(PTFFile.ParseException.class, () -> parse(bad), bad);
		}
		assertThrows(PTFFile.ParseException.class, () -> new PTFFile("/none/system.ptf"));
	}

	@Test
	public void onlyChangedSettingsMarkAConfigurationChanged() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		SystemConfig sys = new SystemConfig();
		sys.setCable(null);
		sys.setTextMemoryStartOffset(0);
		// Setting the cable to null and the offset to 0 on a fresh config is not a change.
		assertFalse(sys.hasChanged());
		sys.setSystemPTF(parse("SYSTEM s { }"));
		sys.setCPUDevice("cpu");
		sys.setTextMemoryDevice("m");
		assertFalse(sys.isValid());
		sys.setDataMemoryDevice("m");
		// Here the data memory device is the setting that makes the config valid.
		assertTrue(sys.isValid());
		// A copy of this configured SystemConfig reports a change.
		assertTrue(new SystemConfig(sys).hasChanged());

		// For each type, after save, setting the start symbol to _start and disabling
		// configuration do not count as changes. Only SREC is a blank SREC config, and only
		// non-SREC types compile. Setting the file names counts as a change only for ELF and SREC.
		for (ProgramType type : ProgramType.values()) {
			ProgramConfig prog = new ProgramConfig();
			prog.setProgramType(type);
			prog.save(doc, doc.createElement("r"));
			prog.setStartSymbol("_start");
			prog.setConfigurationEnabled(false);
			assertFalse(prog.hasChanged());
			assertEquals(type == ProgramType.SREC, prog.isBlankSRECConfig());
			assertEquals(type != ProgramType.SREC, prog.isCompilable());
			prog.setELFFileName("a.elf");
			prog.setSRECFileName("a.srec");
			assertEquals(type == ProgramType.ELF || type == ProgramType.SREC, prog.hasChanged(), type.name());
			assertFalse(prog.isBlankSRECConfig());
		}
	}
}
