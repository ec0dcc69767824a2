// Generates <out>/values/public.xml from a committed R.java so that aapt (v1)
// assigns exactly the ids written in R.java. Only resources actually defined
// under <res> get an entry. Also copies <res> into <out> (aapt then reads <out>).
// Run: java tools/GenPublicXml.java <R.java> <res dir> <out res dir>
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

public class GenPublicXml {
    public static void main(String[] a) throws Exception {
        Path rJava = Path.of(a[0]), res = Path.of(a[1]), out = Path.of(a[2]);
        // 1. resources defined under res/: "type/name"
        Set<String> defined = new HashSet<>();
        Pattern valuesEl = Pattern.compile("<(string-array|integer-array|string|plurals|bool|color|dimen|integer|array|style|attr|item)\\b([^>]*)>");
        Pattern nameAttr = Pattern.compile("\\bname\\s*=\\s*\"([^\"]+)\"");
        Pattern typeAttr = Pattern.compile("\\btype\\s*=\\s*\"([^\"]+)\"");
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path f : files) {
            String dir = res.relativize(f).getName(0).toString(), type = dir.split("-")[0];
            String file = f.getFileName().toString();
            if (type.equals("values")) {
                if (file.equals("public.xml")) continue;
                Matcher m = valuesEl.matcher(Files.readString(f));
                while (m.find()) {
                    String el = m.group(1), attrs = m.group(2);
                    Matcher n = nameAttr.matcher(attrs);
                    if (!n.find()) continue;
                    String t = switch (el) {
                        case "string-array", "integer-array" -> "array";
                        case "item" -> { Matcher tm = typeAttr.matcher(attrs); yield tm.find() ? tm.group(1) : null; }
                        default -> el;
                    };
                    if (t != null) defined.add(t + "/" + n.group(1).replace('.', '_'));
                }
            } else {
                defined.add(type + "/" + file.replaceFirst("(\\.9)?\\.[^.]+$", ""));
            }
        }
        // 2. ids from R.java
        String src = Files.readString(rJava);
        Matcher m = Pattern.compile("class\\s+(\\w+)|\\bint\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)").matcher(src);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- GENERATED from R.java by tools/GenPublicXml.java; do not edit -->\n<resources>\n");
        String type = null; int n = 0, skipped = 0;
        while (m.find()) {
            if (m.group(1) != null) { type = m.group(1); continue; }
            if (type == null || type.equals("R") || type.equals("styleable")) continue;
            if (!defined.contains(type + "/" + m.group(2))) { skipped++; continue; }
            xml.append("    <public type=\"").append(type).append("\" name=\"").append(m.group(2)).append("\" id=\"").append(m.group(3)).append("\"/>\n");
            n++;
        }
        xml.append("</resources>\n");
        // 3. copy res -> out, write out/values/public.xml
        for (Path f : files) {
            Path t = out.resolve(res.relativize(f).toString());
            Files.createDirectories(t.getParent());
            Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.createDirectories(out.resolve("values"));
        Files.writeString(out.resolve("values/public.xml"), xml.toString());
        System.out.println("GenPublicXml: " + n + " public ids -> " + out.resolve("values/public.xml") + " (" + skipped + " ids of R.java not defined in res/)");
    }
}
