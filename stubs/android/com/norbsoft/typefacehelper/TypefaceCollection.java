// Stand-in for android-typeface-helper (com.norbsoft.typefacehelper): the typefaces to use for each
// text style (Typeface.NORMAL, BOLD, ...); a style without its own typeface uses the NORMAL one.
package com.norbsoft.typefacehelper;

import android.graphics.Typeface;
import android.util.SparseArray;

public class TypefaceCollection {

    private final SparseArray<Typeface> typefaces;

    private TypefaceCollection(SparseArray<Typeface> typefaces) {
        this.typefaces = typefaces;
    }

    Typeface getTypeface(int style) {
        return typefaces.get(style, typefaces.get(Typeface.NORMAL));
    }

    public static class Builder {
        private final SparseArray<Typeface> typefaces = new SparseArray<>();

        public Builder set(int style, Typeface typeface) {
            typefaces.put(style, typeface);
            return this;
        }

        public TypefaceCollection create() {
            return new TypefaceCollection(typefaces.clone());
        }
    }
}
