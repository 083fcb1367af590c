/*
 * Reads the class name that a type's @LegacyType annotation points at, taken from either the
 * string value or the class element, and returns null when the annotation is absent.
 */
package github.com.gengyoubo.mfcl.internal.api;

import github.com.gengyoubo.mfcl.api.mla.LegacyType;

public final class LegacyContracts {
    private LegacyContracts(){}
    public static String target(Class<?> type){
        LegacyType anno=type.getAnnotation(LegacyType.class); if(anno==null) return null;
        String value="";
        try { Class<?> t=anno.type(); if(t!=void.class) value=t.getName(); }
        catch(TypeNotPresentException e){
            // A class that cannot be loaded still gives its name here, but a missing name or one
            // starting with "[" is rejected.
            String name=e.typeName(); if(name==null||name.startsWith("[")) throw new IllegalArgumentException("Cannot read @LegacyType(type) of "+type.getName()+"; use @LegacyType(\"<class name>\")",e); value=name;
        }
        String named=anno.value();
        // Fails when both value and type are empty or when both are set.
        if(named.isEmpty()==value.isEmpty()) throw new IllegalArgumentException("@LegacyType on "+type.getName()+" needs exactly one of value or type");
        return named.isEmpty()?value:named;
    }
}
