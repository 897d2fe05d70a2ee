import ASM.Jar;
import ASM.Pattern;

import java.io.File;

/**
 * Example caller of the library: makes a field pattern in a first jar, saves it to a file, reads it
 * back and finds the field's name in a second jar.
 * Arguments: first.jar second.jar className fieldName, the class in internal form (a/b/C).
 */
public class FindField {

    public static void main(String[] args) throws Exception {
        Jar first = new Jar(new File(args[0]));
        Jar second = new Jar(new File(args[1]));
        Pattern pattern = Pattern.CreateFieldPattern(first, args[2], args[3]);
        if (pattern == null) {
            System.out.println("No method with unique code uses " + args[2] + "." + args[3]);
            return;
        }
        File file = File.createTempFile("pattern", ".json");
        pattern.writePatternToFile(file);
        String name = Pattern.readPatternFromFile(file).findPattern(second);
        System.out.println("Pattern file: " + file);
        System.out.println("Found: " + name);
    }
}
