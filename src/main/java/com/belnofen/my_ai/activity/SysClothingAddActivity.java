/*
 * Returns PhotoEditorModel's clothing tab as the editor coordinate the inherited import page uses.
 */
package com.belnofen.my_ai.activity;

import com.belnofen.my_ai.preview.PhotoEditorModel;

/** 换正装：导入照片后打开对应的单项编辑页。 */
public class SysClothingAddActivity extends PhotoToolImportActivity {
    @Override
    protected int editorCoordinate() {
        return PhotoEditorModel.TAB_CLOTHING;
    }
}
