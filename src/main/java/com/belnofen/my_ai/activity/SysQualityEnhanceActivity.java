/*
 * Returns PhotoEditorModel's quality tab as the editor coordinate that the inherited import page
 * uses.
 */
package com.belnofen.my_ai.activity;

import com.belnofen.my_ai.preview.PhotoEditorModel;

/** 画质调整：导入照片后打开对应的单项编辑页。 */
public class SysQualityEnhanceActivity extends PhotoToolImportActivity {
    @Override
    protected int editorCoordinate() {
        return PhotoEditorModel.TAB_QUALITY;
    }
}
