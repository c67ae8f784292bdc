// Stand-in for CompressionPredicate of Luban 1.1.8 (top.zibin:Luban, not served here): says whether the
// image at a path is compressed at all.
package top.zibin.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
