package com.ralrilio.client;

import com.ralrilio.TestStart;
import net.minecraft.class_11905;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Drives an open screen as a user does: clicks at a point in the screen's own layout units (where
 * its rows and widgets stand) and typed characters, through the screen's handlers; and reads what a
 * frame of it draws as text, to find a list row.
 */
public final class ScreenDriver {
    private ScreenDriver() {
    }

    /** A press and release of the left button at a point given in the screen's own layout units. */
    public static void click(class_437 screen, double x, double y) {
        double scale = (double) TestStart.client().method_22683().method_4486() / screen.field_22789;
        class_11909 click = new class_11909(x * scale, y * scale, new class_11910(0, 0));
        screen.method_25402(click, false);
        screen.method_25406(click);
    }

    public static void clickWidget(class_437 screen, String message) {
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 widget && widget.field_22764 && message.equals(widget.method_25369().getString())) {
                click(screen, widget.method_46426() + widget.method_25368() / 2.0, widget.method_46427() + widget.method_25364() / 2.0);
                return;
            }
        }
        throw new AssertionError("no widget " + message);
    }

    public static void type(class_437 screen, String text) {
        text.codePoints().forEach(c -> screen.method_25400(new class_11905(c, 0)));
    }

    /** The texts one frame of the screen draws, each with the point where it starts. */
    public static Map<String, int[]> drawnTexts(class_437 screen) {
        Map<String, int[]> texts = new LinkedHashMap<>();
        screen.method_25394(new class_332(TestStart.client()) {
            @Override
            public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
                texts.putIfAbsent(text.getString(), new int[] {x, y});
            }

            @Override
            public void method_25303(class_327 textRenderer, String text, int x, int y, int color) {
                texts.putIfAbsent(text, new int[] {x, y});
            }
        }, 0, 0, 0.0F);
        return texts;
    }

    /** Clicks the row of a list that the screen draws with that text. */
    public static void clickRow(class_437 screen, String text) {
        int[] at = drawnTexts(screen).get(text);
        if (at == null) {
            throw new AssertionError("no row " + text + " in " + drawnTexts(screen).keySet());
        }
        click(screen, at[0] + 1, at[1] + 2);
    }
}
