/*
 * Validates a modern mod file's mfclDependencies tables against the loaded legacy mods and returns
 * readable error strings instead of throwing. validateFile walks each modern ID's entries, parsing
 * each with Requirement.read and checking it with Requirement.check. Context collects startup
 * results from a runtime report, so a failed check can say whether the JAR was found, whether a
 * similar ID exists, or why the runtime did not start.
 */
package github.com.gengyoubo.mfcl.legacy;

import github.com.gengyoubo.mfcl.api.LegacyModInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.forgespi.language.IConfigurable;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.artifact.versioning.InvalidVersionSpecificationException;
import org.apache.maven.artifact.versioning.VersionRange;

/** Checks the mfclDependencies declarations that modern mods make on original Forge 1.7.10 mods. */
public final class LegacyAddonDependencies {
    private LegacyAddonDependencies(){}

    /** Checks the declarations of the given modern mod IDs; tables for any other ID are reported as errors. */
    public static List<String> validateFile(Set<String> dependentModernIds,IConfigurable config,Map<String,LegacyModInfo> loaded,Dist dist,Context context){
        ArrayList<String> errors=new ArrayList<>();
        // Any other runtime failure, such as a root that is not a table, adds one error naming all
        // the IDs and keeps the errors already gathered.
        try{
            Object root=config.getConfigElement("mfclDependencies").orElse(null);
            // A file without the key has nothing to check and yields no errors.
            if(root==null) return List.of();
            if(!(root instanceof Map<?,?> declarations)) throw new IllegalArgumentException("expected [[mfclDependencies.<modern-mod-id>]] tables");
            // Keys outside the given ID set are reported as errors, and their entries are not
            // checked.
            for(Object declared:declarations.keySet()) if(!dependentModernIds.contains(declared)) errors.add("mfclDependencies refers to unknown modern mod ID "+declared+" in this file");
            for(String modern:dependentModernIds){
                int index=0;
                for(IConfigurable entry:config.getConfigList("mfclDependencies",modern)){
                    // The post-increment labels entries by position, such as
                    // mfclDependencies.foo[0] and then foo[1].
                    String where="mfclDependencies."+modern+"["+index+++"]";
                    // A bad entry is recorded and the loop continues, so one file can report
                    // several entries.
                    try{
                        Requirement requirement=Requirement.read(entry);
                        String error=requirement.check(loaded,dist,context); if(error!=null) errors.add(where+": "+error);
                    }catch(IllegalArgumentException invalidEntry){ errors.add(where+": "+invalidEntry.getMessage()); }
                }
            }
        }catch(RuntimeException invalidFile){ errors.add("mfclDependencies for "+dependentModernIds+": "+invalidFile.getMessage()); }
        return List.copyOf(errors);
    }

    /** Startup state used to explain dependency failures. */
    public record Context(boolean runtimeStarted,LegacyRuntimeService.State state,List<LegacyDiagnostic> blockers,Map<String,Context.Found> discovered,String scanned,String bootReport,String runtimeReport){
        /**
         * Caps how many blockers explain() lists, and any remaining ones are counted and pointed
         * at the boot report.
         */
        private static final int MAX_BLOCKERS=20;
        public record Found(String id,String name,String version,String file){}
        public static Context of(LegacyRuntimeService.Report report,Path gameDirectory){
            LinkedHashMap<String,Found> found=new LinkedHashMap<>();
            // putIfAbsent keeps the first archive that declares an ID, so a duplicate ID in a
            // later JAR does not replace it. Only the archive's file name is stored.
            for(LegacyArchive archive:report.archives()) for(LegacyMod mod:archive.mods()) found.putIfAbsent(mod.id(),new Found(mod.id(),mod.name(),mod.version(),Path.of(archive.file()).getFileName().toString()));
            LegacyPaths paths=new LegacyPaths(gameDirectory);
            // Only diagnostics flagged as errors become blockers, and scanned names both mod
            // directories for messages.
            return new Context(report.legacyFmlStarted(),report.state(),report.diagnostics().stream().filter(LegacyDiagnostic::error).toList(),Map.copyOf(found),paths.rootModDirectory()+" and "+paths.modDirectory(),report.reportFile(),gameDirectory.resolve("logs/mfcl/runtime-1.7.10.json").toString());
        }
        /**
         * Matches the ID or display name without regard to case to suggest a likely typo, and the
         * first match in discovery order wins.
         */
        Found similar(String id){ for(Found mod:discovered.values()) if(mod.id().equalsIgnoreCase(id)||mod.name().equalsIgnoreCase(id)) return mod; return null; }
        public String explain(){
            StringBuilder text=new StringBuilder();
            // When the runtime started, only the Details line is added. Otherwise the text
            // explains the state and lists the blockers.
            if(!runtimeStarted){
                text.append("\n\n");
                if(state==LegacyRuntimeService.State.NO_LEGACY_MODS) text.append("MFCL found no Forge 1.7.10 mod JARs in ").append(scanned).append('.');
                else{
                    text.append(state==LegacyRuntimeService.State.DEPENDENCY_ERRORS?"MFCL did not start the 1.7.10 runtime because it found the problems below, so no 1.7.10 mod was loaded.":"The 1.7.10 runtime failed while starting, so no 1.7.10 mod was loaded. The stack trace in "+runtimeReport+" usually names the mod that crashed.");
                    text.append("\nThese problems can come from ANY 1.7.10 mod in the folder (a missing dependency, a duplicate or a conflict), not only the mod named above. Fix or remove the mods they name:");
                    if(blockers.isEmpty()) text.append("\n  (no recorded cause; state ").append(state).append(')');
                    blockers.stream().limit(MAX_BLOCKERS).forEach(blocker->text.append("\n  [").append(blocker.code()).append("] ").append(blocker.message()));
                    // With 25 blockers, for example, 20 are listed and the line reads "... and 5
                    // more in" followed by the boot report.
                    if(blockers.size()>MAX_BLOCKERS) text.append("\n  ... and ").append(blockers.size()-MAX_BLOCKERS).append(" more in ").append(bootReport);
                }
            }
            text.append("\n\nDetails: ").append(bootReport).append(" (JARs found and dependency checks), ").append(runtimeReport).append(" (1.7.10 boot result and stack trace).");
            return text.toString();
        }
    }

    private record Requirement(String id,String version,VersionRange range,boolean mandatory,String side){
        static Requirement read(IConfigurable entry){
            String id=string(entry,"modId",null); if(id==null||id.isBlank()) throw new IllegalArgumentException("modId must be a nonempty original mod ID");
            String version=string(entry,"versionRange","");
            // mandatory defaults to true, so an entry is required unless it opts out.
            Object required=entry.getConfigElement("mandatory").orElse(true); if(!(required instanceof Boolean mandatory)) throw new IllegalArgumentException("mandatory must be a boolean");
            String side=string(entry,"side","BOTH"); if(!Set.of("BOTH","CLIENT","SERVER").contains(side)) throw new IllegalArgumentException("side must be BOTH, CLIENT or SERVER");
            if(entry.getConfigElement("ordering").isPresent()) throw new IllegalArgumentException("ordering is unsupported for isolated legacy mods; order the modern addon after mfcl instead");
            // Only a spec starting with [ or ( is parsed as a Maven range, and any other non-empty
            // string must equal the version exactly. For example, "1.2" matches only "1.2", while
            // "[1.2,)" matches 1.2 and later.
            VersionRange range=null; try{ if(version.startsWith("[")||version.startsWith("(")) range=VersionRange.createFromVersionSpec(version); }
            catch(InvalidVersionSpecificationException invalid){ throw new IllegalArgumentException("invalid versionRange "+version,invalid); }
            return new Requirement(id,version,range,mandatory,side);
        }
        String check(Map<String,LegacyModInfo> loaded,Dist dist,Context context){
            // A CLIENT entry is skipped unless running on the client, and a SERVER entry is
            // skipped unless running on a dedicated server, so BOTH always applies.
            if(side.equals("CLIENT")&&dist!=Dist.CLIENT||side.equals("SERVER")&&dist!=Dist.DEDICATED_SERVER) return null;
            LegacyModInfo mod=loaded.get(id); String required="requires original Forge 1.7.10 mod "+id+" "+displayVersion();
            // A missing optional mod is not an error, while a missing mandatory one is explained
            // by absence().
            if(mod==null) return mandatory?required+", but it was not loaded: "+absence(context):null;
            // A version mismatch is reported even for an optional mod, and the message names the
            // JAR when discovery recorded one.
            if(!version.isEmpty()&&!matches(mod.version())){ var found=context.discovered().get(id); return required+", but the loaded one is "+(mod.version().isBlank()?"an unknown version":"version "+mod.version())+(found==null?"":" ("+found.file()+")")+"; replace it with a matching version."; }
            return null;
        }
        private String absence(Context context){
            var found=context.discovered().get(id);
            if(found==null){ var similar=context.similar(id); return "no JAR declaring mod ID "+id+" was found in "+context.scanned()+(similar==null?".":". Did you mean "+similar.id()+" ("+similar.file()+")? Mod IDs are case-sensitive, so the addon or the JAR is the wrong one."); }
            // When the found JAR's declared version fails the requirement, that mismatch is added
            // to the message.
            String jar="its JAR "+found.file()+" was found"; if(!version.isEmpty()&&!found.version().isBlank()&&!matches(found.version())) jar+=" but declares version "+found.version()+", which does not match "+version;
            // The message depends on whether the runtime started: if it did, legacy FML did not
            // activate the mod; if it did not, no 1.7.10 mod loaded at all.
            return context.runtimeStarted()?jar+" and the 1.7.10 runtime started, but legacy FML did not activate "+id+"; see "+context.runtimeReport()+".":jar+", but the 1.7.10 runtime did not start, so no 1.7.10 mod was loaded (cause below).";
        }
        /**
         * A blank version never matches, so an unknown version counts as a mismatch.
         */
        private boolean matches(String actual){ if(actual.isBlank()) return false; return range==null?version.equals(actual):range.containsVersion(new DefaultArtifactVersion(actual)); }
        private String displayVersion(){ return version.isEmpty()?"(any version)":version; }
        /**
         * Returns the fallback when the key is missing, and a value of any other type is rejected,
         * so modId = 5 fails with "modId must be a string".
         */
        private static String string(IConfigurable entry,String key,String fallback){ Object value=entry.getConfigElement(key).orElse(fallback); if(value==null) return null; if(value instanceof String text) return text; throw new IllegalArgumentException(key+" must be a string"); }
    }
}
