/*
 * Masks password text by giving the view a character sequence that keeps the source length but
 * returns an asterisk for every character.
 */
package app.ui;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class PasswordMaskTransformation extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new MaskedCharSequence(source);
    }

    private class MaskedCharSequence implements CharSequence {

        public MaskedCharSequence(CharSequence charSequence) {
            setText(charSequence);
        }

        private CharSequence text;

        private CharSequence getText() {
            return text;
        }

        private void setText(CharSequence text) {
            this.text = text;
        }

        @Override
        public char charAt(int index) {
            return '*';
        }

        @Override
        public int length() {
            // Length comes from the source text, so the cursor and selection line up with the real
            // input.
            return getText().length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Returns the source's real characters for the range; only charAt masks them.
            return getText().subSequence(start, end);
        }
    }
}
