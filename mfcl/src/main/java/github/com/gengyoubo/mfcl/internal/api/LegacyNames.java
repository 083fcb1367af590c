/*
 * Builds inverted name tables from SRG-to-MCP pairs, read from two CSV files or given as maps.
 * Each lookup then returns the given name first, followed by its SRG names in sorted order.
 */
package github.com.gengyoubo.mfcl.internal.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Maps MCP member names back to every SRG name they stand for, so a lookup can
 *  try the given name and all of its SRG candidates. */
public final class LegacyNames {
    public static final LegacyNames NONE=new LegacyNames(Map.of(),Map.of());
    private final Map<String,Set<String>> fields,methods;
    private LegacyNames(Map<String,Set<String>> f,Map<String,Set<String>> m){fields=f;methods=m;}
    public static LegacyNames load(Path fieldCsv,Path methodCsv) throws IOException{return new LegacyNames(read(fieldCsv),read(methodCsv));}
    public static LegacyNames of(Map<String,String> fields,Map<String,String> methods){return new LegacyNames(invert(fields),invert(methods));}
    private static Map<String,Set<String>> read(Path csv) throws IOException{
        Map<String,String> mapping=new HashMap<>();
        var lines=Files.readAllLines(csv,StandardCharsets.UTF_8);
        // The first line is skipped as a header, and Math.min keeps an empty file from failing
        // subList.
        for(String line:lines.subList(Math.min(1,lines.size()),lines.size())){
            // Only the first two columns are used, and the split limit of 3 leaves any further
            // commas in the third part. Rows with an empty key or value are dropped, and a
            // repeated SRG key keeps its last row.
            String[] c=line.split(",",3); if(c.length>=2&&!c[0].isEmpty()&&!c[1].isEmpty()) mapping.put(c[0],c[1]); }
        return invert(mapping);
    }
    private static Map<String,Set<String>> invert(Map<String,String> srgToMcp){
        Map<String,Set<String>> m=new HashMap<>();
        // SRG names that share one MCP name collect into one TreeSet, so {b→x, a→x} becomes x→[a,
        // b]. The sets and the map are then made unmodifiable.
        srgToMcp.forEach((srg,mcp)->m.computeIfAbsent(mcp,ignored->new TreeSet<>()).add(srg)); m.replaceAll((k,v)->Collections.unmodifiableSet(v)); return Collections.unmodifiableMap(m);
    }
    public boolean isEmpty(){return fields.isEmpty()&&methods.isEmpty();}
    Set<String> methodCandidates(String name){return candidates(name,methods);} Set<String> fieldCandidates(String name){return candidates(name,fields);}
    /**
     * An unknown name yields a set holding only itself.
     */
    private static Set<String> candidates(String name,Map<String,Set<String>> table){LinkedHashSet<String> out=new LinkedHashSet<>();out.add(name);out.addAll(table.getOrDefault(name,Set.of()));return out;}
}
