/*
 * Decides exclusions by matching a name against the patterns given at construction, in order, and
 * stops at the first match. A method check reuses the type check on the type's name joined to the
 * method's name.
 */
package com.fenreren.hil;

/**
 * Class filter: the types and methods that S3 may not use. A pattern ending with '*' matches the
 * names that start with what precedes it; any other pattern matches one name. Types match by their
 * name (<code>com.example.Mock</code>), methods by their type's name, a dot and their name
 * (<code>com.example.Mock.add</code>).
 */
public class E {

    private final String[] patterns;

    /**
     * @param patterns the patterns, or <code>null</code> for none
     */
    public E(String[] patterns) {
        // A null pattern list behaves as an empty one and excludes nothing.
        this.patterns = patterns == null ? new String[0] : patterns;
    }

    /**
     * @param typeName the type's name, such as <code>java.lang.String</code>
     * @return <code>true</code> if the type is excluded
     */
    public boolean A(String typeName) {
        for (String pattern : this.patterns) {
            // Example: com.example.* matches com.example.Mock because it starts with com.example.,
            // a bare * matches every name, and com.example.Mock matches only that exact name.
            if(pattern.endsWith("*") ? typeName.startsWith(pattern.substring(0, pattern.length() - 1)) : typeName.equals(pattern)) { return true; }
        }
        return false;
    }

    /**
     * @param type       the method's type
     * @param methodName the method's name
     * @param descriptor the method's descriptor
     * @return <code>true</code> if the method is excluded
     */
    public boolean A(Class type, String methodName, String descriptor) {
        // The descriptor plays no part, so a method pattern covers every overload of that name,
        // and com.example.* also matches every method of com.example.Mock.
        return A(type.getName() + '.' + methodName);
    }
}
