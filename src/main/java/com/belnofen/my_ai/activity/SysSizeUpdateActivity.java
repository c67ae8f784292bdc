package com.belnofen.my_ai.activity;

/** 修改尺寸：导入照片后打开对应的单项编辑页。 */
public class SysSizeUpdateActivity extends PhotoToolImportActivity {
    @Override
    protected int editorCoordinate() {
        return 1;
    }
}
