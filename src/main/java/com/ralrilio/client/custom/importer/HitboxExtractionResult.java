/*
 * Immutable holder for the outcome of a hitbox extraction: the source that produced it, optional
 * standing, crouching and crawling profiles, an offset, and warnings.
 */
package com.ralrilio.client.custom.importer;

import com.ralrilio.data.Float3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HitboxExtractionResult {
    /**
     * Records where the sizes came from; ClassHitboxExtractor produces only CLASS or NONE.
     */
    public enum Source {
        CLASS,
        JSON,
        COMPUTED,
        NONE
    }

    private final Source source;
    private final HitboxProfile standing;
    private final HitboxProfile crouching;
    private final HitboxProfile crawling;
    private final Float3 offset;
    private final List<String> warnings;

    /**
     * A null source becomes NONE and a null offset becomes Float3.ZERO, while the profiles may
     * stay null. Warnings are copied into an unmodifiable list, so later changes to the caller's
     * list do not show here.
     */
    public HitboxExtractionResult(
            Source source,
            HitboxProfile standing,
            HitboxProfile crouching,
            HitboxProfile crawling,
            Float3 offset,
            List<String> warnings
    ) {
        this.source = source == null ? Source.NONE : source;
        this.standing = standing;
        this.crouching = crouching;
        this.crawling = crawling;
        this.offset = offset == null ? Float3.ZERO : offset;
        this.warnings = warnings == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(warnings));
    }

    public static HitboxExtractionResult empty() {
        return new HitboxExtractionResult(Source.NONE, null, null, null, Float3.ZERO, List.of());
    }

    /**
     * A standing profile counts only when both width and height are positive, so a zero-sized
     * profile returns false.
     */
    public boolean hasStanding() {
        return standing != null && standing.width() > 0.0F && standing.height() > 0.0F;
    }

    public Source source() {
        return source;
    }

    public HitboxProfile standing() {
        return standing;
    }

    public HitboxProfile crouching() {
        return crouching;
    }

    public HitboxProfile crawling() {
        return crawling;
    }

    public Float3 offset() {
        return offset;
    }

    public List<String> warnings() {
        return warnings;
    }
}
