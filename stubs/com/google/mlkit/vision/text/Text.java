package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/** Stands in for ML Kit's Text here (see README): blocks of lines of words, boxed in the upright image. */
public final class Text {
    private final List<TextBlock> blocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() { return blocks; }

    /**
     * There is no text or bounding box here, unlike ML Kit's TextBlock, which has getText and
     * getBoundingBox.
     */
    public static final class TextBlock {
        private final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() { return lines; }
    }

    public static final class Line {
        private final Rect box;
        private final List<Element> elements = new ArrayList<>();

        Line(Rect box) { this.box = box; }

        public String getText() { return String.join(" ", elements.stream().map(Element::getText).toList()); }

        public Rect getBoundingBox() { return box; }

        public List<Element> getElements() { return elements; }
    }

    public static final class Element {
        private final String text;
        private final Rect box;

        Element(String text, Rect box) {
            this.text = text;
            this.box = box;
        }

        public String getText() { return text; }

        public Rect getBoundingBox() { return box; }
    }
}
