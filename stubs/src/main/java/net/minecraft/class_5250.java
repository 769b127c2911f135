// Stand-in for Minecraft's MutableText (class_5250): a text whose style and siblings can be changed.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String content;
    private final boolean translatable;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String content, boolean translatable) {
        this.content = content;
        this.translatable = translatable;
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public List<class_2561> method_10855() {
        return siblings;
    }

    @Override
    public String getString() {
        // A translatable text adds its raw key here, where Minecraft's getString gives the key's
        // translation in the current language.
        StringBuilder out = new StringBuilder(content);
        for (class_2561 sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /** setStyle */
    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    /** styled */
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        return method_10862(styleUpdater.apply(style));
    }

    /** formatted: takes the formatting's colour. */
    public class_5250 method_27692(class_124 formatting) {
        // Only the colour is taken here, unlike Minecraft, which also applies bold, italic and the
        // other formattings.
        return method_27694(current -> current.method_36139(formatting.colorValue()));
    }

    /** append */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** append */
    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof class_5250 other && translatable == other.translatable && content.equals(other.content)
                && style.equals(other.style) && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(content, translatable, style, siblings);
    }

    @Override
    public String toString() {
        return (translatable ? "translation{key='" : "literal{") + content + (translatable ? "'}" : "}")
                + (siblings.isEmpty() ? "" : "[siblings=" + siblings + "]");
    }
}
