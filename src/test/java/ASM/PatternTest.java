/*
 * Builds two small jars once, from compiled fixture classes, and checks how Pattern builds a
 * pattern in the first jar and finds the renamed member or class in the second. Both jars are
 * static and shared by every test, so the tests only read them, apart from nullWhenNothingMatches,
 * which adds a third jar file.
 */
package ASM;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs of Pattern on two builds: jar1 holds fixture.v1 and jar2 the same code renamed, fixture.v2.
 */
class PatternTest {

    /**
     * Static, so a single directory serves the whole class and the jars built in buildJars.
     */
    @TempDir
    static Path dir;
    static Jar jar1;
    static Jar jar2;

    /**
     * Each entry is named by the internal class name plus ".class", the same layout Jar.classNames
     * is read back from.
     */
    static Jar jar(String name, String... classNames) throws Exception {
        File file = dir.resolve(name).toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            for (String className : classNames) {
                out.putNextEntry(new JarEntry(className + ".class"));
                out.write(classBytes(className));
            }
        }
        // The Jar is opened only after try-with-resources has closed the stream, so the file is
        // complete.
        return new Jar(file);
    }

    static byte[] classBytes(String className) throws Exception {
        return Files.readAllBytes(Paths.get("target/test-classes", className + ".class"));
    }

    @BeforeAll
    static void buildJars() throws Exception {
        // Runs once before every test; fixture.v2 holds the same code as fixture.v1 under other
        // names.
        jar1 = jar("v1.jar", "fixture/v1/Account", "fixture/v1/Bank");
        jar2 = jar("v2.jar", "fixture/v2/Wallet", "fixture/v2/Shop");
    }

    @Test
    void jarListsClassesAndBytes() throws Exception {
        // classNames holds internal names without the ".class" suffix.
        assertEquals(new HashSet<>(Arrays.asList("fixture/v1/Account", "fixture/v1/Bank")), jar1.classNames);
        assertArrayEquals(classBytes("fixture/v1/Bank"), jar1.getClassBytes("fixture/v1/Bank"));
    }

    @Test
    void fieldPatternFindsRenamedField() throws Exception {
        Pattern pattern = Pattern.CreateFieldPattern(jar1, "fixture/v1/Account", "balance");
        // peek reads balance first, but its twin Bank.id makes it not unique: deposit is taken,
        // whose getfield is its third instruction.
        assertEquals(2, pattern.opIndex);
        // The same instruction ordinal in the renamed twin of deposit points at the field now
        // named funds.
        assertEquals("funds", pattern.findPattern(jar2));
    }

    @Test
    void methodPatternFindsRenamedMethod() throws Exception {
        Pattern pattern = Pattern.CreateMethodPattern(jar1, "fixture/v1/Account", "deposit", "(I)V");
        assertEquals("add", pattern.findPattern(jar2));
    }

    @Test
    void classPatternFindsRenamedClass() throws Exception {
        Pattern pattern = Pattern.CreateClassPattern(jar1, "fixture/v1/Account");
        assertEquals("fixture/v2/Wallet", pattern.findPattern(jar2));
    }

    @Test
    void uniqueOnlyForExactlyOneMethod() throws Exception {
        // The code of deposit, picked above because no other method in jar1 shares its opcodes.
        byte[] deposit = Pattern.CreateFieldPattern(jar1, "fixture/v1/Account", "balance").codePattern;
        assertTrue(Pattern.isCodePatternUnique(jar1, deposit));
        // aload_0 getfield ireturn: Account.peek and Bank.id.
        assertFalse(Pattern.isCodePatternUnique(jar1, new byte[]{0x2A, (byte) 0xB4, 0, 2, (byte) 0xAC}));
        // A lone return is expected to be not unique either.
        assertFalse(Pattern.isCodePatternUnique(jar1, new byte[]{(byte) 0xB1}));
    }

    @Test
    void patternSavedAndReadBackIsFoundInNextBuild() throws Exception {
        Pattern pattern = Pattern.CreateFieldPattern(jar1, "fixture/v1/Account", "balance");
        File file = dir.resolve("pattern.json").toFile();
        pattern.writePatternToFile(file);
        Pattern read = Pattern.readPatternFromFile(file);
        assertEquals(Pattern.PatternType.Field, read.type);
        // The round trip through the file keeps the type, the code bytes and the ordinal.
        assertArrayEquals(pattern.codePattern, read.codePattern);
        assertEquals(pattern.opIndex, read.opIndex);
        assertEquals("funds", read.findPattern(jar2));
    }

    @Test
    void nullWhenNothingMatches() throws Exception {
        // No method reads or writes unused, so no pattern can be made.
        assertNull(Pattern.CreateFieldPattern(jar1, "fixture/v1/Account", "unused"));
        Pattern pattern = Pattern.CreateFieldPattern(jar1, "fixture/v1/Account", "balance");
        // A jar with Shop alone has no method matching the pattern, so findPattern returns null.
        assertNull(pattern.findPattern(jar("shop.jar", "fixture/v2/Shop")));
    }
}
