// Stand-in for OnCompressListener of Luban 1.1.8 (top.zibin:Luban, not served here); called on the main thread.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
