/*
 * Holds five arrays of attribute resource ids: 8 styleable, 32 tile, 9 view, 10 dimen and 5 style
 * entries. A styled-attribute lookup that takes one of these arrays returns its values by
 * position. Reordering an array therefore changes which value each index reads; in viewAttrIds,
 * for example, tileWidth is at 0 and mask at 8.
 */
package com.ixlaren.android.pe;

public final class ResourceIds
{
    public static final int[] styleableAttrs = new int[] { R.attr.styleable0, R.attr.styleable1, R.attr.styleable2, R.attr.styleable3, R.attr.styleable4, R.attr.styleable5, R.attr.styleable6, R.attr.styleable7 };
    public static final int[] tileAttrIds = new int[] { R.attr.tile0, R.attr.tile1, R.attr.tile2, R.attr.tile3, R.attr.tile4, R.attr.tile5, R.attr.tile6, R.attr.tile7, R.attr.tile8, R.attr.tile9, R.attr.tile10, R.attr.tile11, R.attr.tile12, R.attr.tile13, R.attr.tile14, R.attr.tile15, R.attr.tile16, R.attr.tile17, R.attr.tile18, R.attr.tile19, R.attr.tile20, R.attr.tile21, R.attr.tile22, R.attr.tile23, R.attr.tile24, R.attr.tile25, R.attr.tile26, R.attr.tile27, R.attr.tile28, R.attr.tile29, R.attr.tile30, R.attr.tile31 };
    public static final int[] viewAttrIds = new int[] { R.attr.tileWidth, R.attr.tileHeight, R.attr.verticalOffset, R.attr.borderColor, R.attr.strokeColor, R.attr.background, R.attr.tileset, R.attr.variant, R.attr.mask };
    public static final int[] dimenAttrIds = new int[] { R.attr.dimen0, R.attr.dimen1, R.attr.dimen2, R.attr.dimen3, R.attr.dimen4, R.attr.dimen5, R.attr.dimen6, R.attr.dimen7, R.attr.dimen8, R.attr.dimen9 };
    public static final int[] styleAttrIds = new int[] { R.attr.style0, R.attr.style1, R.attr.style2, R.attr.style3, R.attr.style4 };
}
