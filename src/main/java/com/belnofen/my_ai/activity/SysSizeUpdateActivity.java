/*
 * Returns PhotoEditorModel's resize mode constant as the editor coordinate for the inherited
 * import page.
 */
package com.belnofen.my_ai.activity;

import com.belnofen.my_ai.preview.PhotoEditorModel;

/** 修改尺寸：导入照片后打开对应的单项编辑页。 */
public class SysSizeUpdateActivity extends PhotoToolImportActivity {
    @Override
    protected int editorCoordinate() {
        return PhotoEditorModel.MODE_RESIZE;
    }
}
