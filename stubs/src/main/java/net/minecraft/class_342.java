// Stand-in for Minecraft's TextFieldWidget (class_342), 1.21.9+: an editable line of text with a
// cursor and a selection, a maximum length, a text predicate and a changed listener. Typed
// characters are inserted at the cursor (replacing the selection), Backspace/Delete erase, the
// arrow keys, Home and End move the cursor (Shift extends the selection), Ctrl+A selects all.
// Keys reach it only while it is visible, focused and editable. Drawing is inert.
package net.minecraft;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private boolean editable = true;
    private int selectionStart;
    private int selectionEnd;
    private Predicate<String> textPredicate = Objects::nonNull;
    private Consumer<String> changedListener;
    private String suggestion;
    private boolean drawsBackground = true;
    private int editableColor = 0xFFE0E0E0;
    private int uneditableColor = 0xFF707070;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    /** setChangedListener */
    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    /** setText: refused when the predicate refuses it; cut to the maximum length. */
    public void method_1852(String text) {
        if (!textPredicate.test(text)) {
            return;
        }
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        selectionStart = this.text.length();
        selectionEnd = selectionStart;
        onChanged();
    }

    /** getText */
    public String method_1882() {
        return text;
    }

    /** setTextPredicate */
    public void method_1890(Predicate<String> textPredicate) {
        this.textPredicate = textPredicate;
    }

    /** setMaxLength */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            selectionStart = Math.min(selectionStart, maxLength);
            selectionEnd = Math.min(selectionEnd, maxLength);
            onChanged();
        }
    }

    /** setEditable */
    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    /** setDrawsBackground */
    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    /** setEditableColor */
    public void method_1868(int color) {
        this.editableColor = color;
    }

    /** setUneditableColor */
    public void method_1860(int color) {
        this.uneditableColor = color;
    }

    /** setSuggestion: grey text shown after the typed text (drawing only). */
    public void method_1887(String suggestion) {
        this.suggestion = suggestion;
    }

    /** write: inserts at the cursor, replacing the selection, within the maximum length and the predicate. */
    public void method_1867(String insert) {
        int from = Math.min(selectionStart, selectionEnd);
        int to = Math.max(selectionStart, selectionEnd);
        int room = maxLength - text.length() + (to - from);
        if (room <= 0) {
            return;
        }
        StringBuilder valid = new StringBuilder();
        insert.codePoints().filter(c -> new class_11905(c, 0).method_74227()).forEach(valid::appendCodePoint);
        String added = valid.length() > room ? valid.substring(0, room) : valid.toString();
        String result = new StringBuilder(text).replace(from, to, added).toString();
        if (!textPredicate.test(result)) {
            return;
        }
        text = result;
        selectionStart = from + added.length();
        selectionEnd = selectionStart;
        onChanged();
    }

    private void erase(int offset) {
        if (selectionStart != selectionEnd) {
            method_1867("");
            return;
        }
        int target = Math.max(0, Math.min(text.length(), selectionStart + offset));
        int from = Math.min(target, selectionStart);
        int to = Math.max(target, selectionStart);
        if (from == to) {
            return;
        }
        String result = new StringBuilder(text).delete(from, to).toString();
        if (textPredicate.test(result)) {
            text = result;
            selectionStart = from;
            selectionEnd = from;
            onChanged();
        }
    }

    /** setCursor: moves the cursor; without shift the selection collapses onto it. */
    public void method_1883(int cursor, boolean shift) {
        selectionStart = Math.max(0, Math.min(text.length(), cursor));
        if (!shift) {
            selectionEnd = selectionStart;
        }
    }

    /** getCursor */
    public int method_1881() {
        return selectionStart;
    }

    private void onChanged() {
        if (changedListener != null) {
            changedListener.accept(text);
        }
    }

    /** isActive: takes keys while visible, focused and editable. */
    public boolean method_20315() {
        return field_22764 && method_25370() && editable;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!method_20315()) {
            return false;
        }
        boolean shift = (input.comp_4797() & 1) != 0;
        boolean control = (input.comp_4797() & 2) != 0;
        switch (input.comp_4795()) {
            case 65 -> {
                if (!control) {
                    return false;
                }
                selectionEnd = 0;
                selectionStart = text.length();
            }
            case 259 -> erase(-1);
            case 261 -> erase(1);
            case 262 -> method_1883(selectionStart + 1, shift);
            case 263 -> method_1883(selectionStart - 1, shift);
            case 268 -> method_1883(0, shift);
            case 269 -> method_1883(text.length(), shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!method_20315() || !input.method_74227()) {
            return false;
        }
        method_1867(input.method_74226());
        return true;
    }

    /** onClick: puts the cursor at the clicked character. */
    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        int offset = (int) Math.floor(click.comp_4798()) - method_46426() - (drawsBackground ? 4 : 0);
        method_1883(textRenderer.method_27523(text, offset).length(), false);
    }

    /** renderWidget: inert in the stand-in host. */
    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
