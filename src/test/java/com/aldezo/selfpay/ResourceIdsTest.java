/*
 * Compares the resource ids in the R.java that aapt writes from res/ with the constants of the R
 * class on the test classpath, one type at a time. TYPE finds each nested class header in the
 * source, FIELD scans that class body, and every name that also exists in the compiled R must hold
 * the same number.
 */
package com.aldezo.selfpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The resources in res/ must keep the numbers of the committed R class: every app name in the R.java
 * that aapt writes (target/aapt-r) must have the committed value. Library-only names are skipped, and
 * so are attr (the app's own attrs are left out) and styleable.
 */
public class ResourceIdsTest {

    private static final Pattern TYPE = Pattern.compile("public static final class (\\w+) \\{");
    /**
     * Only single hex int constants match, so int[] arrays are never compared.
     */
    private static final Pattern FIELD = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+);");

    @Test
    public void aaptIdsMatchCommittedR() throws Exception {
        String src = new String(Files.readAllBytes(Paths.get("target/aapt-r/com/aldezo/selfpay/R.java")),
                StandardCharsets.UTF_8);
        Matcher type = TYPE.matcher(src);
        int compared = 0;
        while (type.find()) {
            String name = type.group(1);
            if (name.equals("attr") || name.equals("styleable")) {
                continue;
            }
            Class<?> committed;
            try {
                committed = Class.forName("com.aldezo.selfpay.R$" + name);
            } catch (ClassNotFoundException e) {
                // Types that the compiled R lacks are skipped, so library-only types do not fail
                // the test.
                continue;
            }
            // The body ends at the first newline followed by four spaces and a closing brace, so
            // this depends on how the generated file indents its nested classes.
            int end = src.indexOf("\n    }", type.end());
            Matcher field = FIELD.matcher(src.substring(type.end(), end));
            while (field.find()) {
                Field f;
                try {
                    f = committed.getField(field.group(1));
                } catch (NoSuchFieldException e) {
                    // Names that exist only in aapt's file, such as library resources, are passed
                    // over.
                    continue;
                }
                assertEquals("R." + name + "." + field.group(1),
                        (int) Long.parseLong(field.group(2).substring(2), 16), f.getInt(null));
                compared++;
            }
        }
        // Stops the test from passing when the patterns or class lookups matched nothing at all.
        assertTrue("no resource of the app found in aapt's R.java", compared > 0);
    }
}
