/*
 * Stand-in for the code's hidden string table, which is not part of this project. get(id) returns
 * a label made from the id alone, the same for the same id; it decodes nothing and holds no text.
 */
package strings;

public final class StringTable {

    private StringTable() {
    }

    public static String get(int id) {
        return "str#" + id;
    }
}
