/*
 * Builds the particle positions for a ParticleNpcData setting at a given time, one point per
 * count, shaped by its form. generate computes one shared phase from a seed-derived offset plus
 * time, then calls the chosen form's point function for each index. Points are offsets whose y
 * mostly runs from 0 to height, scaled by width and depth sideways, with variation adding sway.
 * hash01 makes the pseudo-random parts repeatable, so the same settings and time always give the
 * same points. SPRITE mode returns a single origin point.
 */
package com.ralrilio.client.particle;

import com.ralrilio.data.ParticleNpcData;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public final class ParticleFormGenerator {
    /**
     * About 2.39996 radians. Stepping each index by it spreads aura points around the axis without
     * lining them up in rows.
     */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));
    private static final float TAU = 6.2831855f;

    private ParticleFormGenerator() {
    }

    public static List<Vector3f> generate(ParticleNpcData settings, float timeSeconds) {
        ParticleNpcData safe = settings != null ? settings : ParticleNpcData.DEFAULT;
        // Sprite mode ignores count and form.
        if (safe.mode() == ParticleNpcData.Mode.SPRITE) {
            return List.of(new Vector3f(0.0f, 0.0f, 0.0f));
        }

        int count = safe.count();
        // A count of zero skips the loop and returns an empty list.
        List<Vector3f> points = new ArrayList<>(count);
        // The flow speed scales time, so a flow of 0 holds the form still.
        float phase = seedPhase(safe.seed()) + timeSeconds * safe.flowSpeed();

        for (int i = 0; i < count; i++) {
            Vector3f point = switch (safe.form()) {
                case AURA -> auraPoint(safe, i, count, phase);
                case CLOUD -> cloudPoint(safe, i, count, phase);
                case VORTEX -> vortexPoint(safe, i, count, phase);
                case PLUME -> plumePoint(safe, i, count, phase);
                case WISPS -> wispPoint(safe, i, count, phase);
            };
            points.add(point);
        }
        return points;
    }

    private static Vector3f auraPoint(ParticleNpcData data, int index, int count, float phase) {
        // u centers each index in its slice of [0,1]. For count 4, u is 0.125, 0.375, 0.625 and
        // 0.875, so yUnit is 0.75, 0.25, -0.25 and -0.75. ring is the matching radius of a unit
        // sphere, sqrt(1 - 0.5625) = 0.661 for the first point. Math.max stops float rounding from
        // taking a negative square root.
        float u = (index + 0.5f) / count;
        float yUnit = 1.0f - 2.0f * u;
        float ring = (float) Math.sqrt(Math.max(0.0, 1.0 - yUnit * yUnit));
        float theta = (float) (index * GOLDEN_ANGLE) + phase * 0.45f;
        float breathe = 1.0f + 0.05f * (float) Math.sin(phase * 1.3f + index * 0.17f);
        float noise = 1.0f + data.variation() * 0.22f * (float) Math.sin(theta * 3.0f + yUnit * 4.0f + phase);
        float x = (float) Math.cos(theta) * ring * data.width() * 0.5f * breathe * noise;
        // Maps yUnit from [-1,1] to [0,height], so index 0 sits near the top.
        float y = (yUnit * 0.5f + 0.5f) * data.height();
        float z = (float) Math.sin(theta) * ring * data.depth() * 0.5f * breathe * noise;
        return new Vector3f(x, y, z);
    }

    private static Vector3f cloudPoint(ParticleNpcData data, int index, int count, float phase) {
        // Points are dealt in turn into five clusters, shifted by the seed. floorMod keeps cluster
        // in 0..4 even for a negative seed. Each cluster sits 0.4π (72°) further around a small
        // ring.
        int cluster = Math.floorMod(index + data.seed(), 5);
        float clusterAngle = cluster * (float) (Math.PI * 0.4) + data.seed() * 0.31f;
        float clusterX = (float) Math.cos(clusterAngle) * data.width() * 0.18f;
        float clusterZ = (float) Math.sin(clusterAngle) * data.depth() * 0.18f;
        float clusterY = data.height() * (0.42f + 0.10f * (float) Math.sin(clusterAngle * 2.0f));

        float a = hash01(index, data.seed(), 11) * TAU;
        float b = hash01(index, data.seed(), 23) * 2.0f - 1.0f;
        // Raising the hash to 0.55 pushes radii outward, so points thin out toward a cluster's
        // center. The largest radius is 0.34 of each extent.
        float radius = (float) Math.pow(hash01(index, data.seed(), 37), 0.55) * 0.34f;
        // A uniform b in [-1,1] with horizontal = sqrt(1 - b²) picks a direction on a sphere. The
        // angle a spins it around the vertical.
        float horizontal = (float) Math.sqrt(Math.max(0.0f, 1.0f - b * b));
        float drift = data.variation() * 0.16f;
        float x = clusterX + (float) Math.cos(a) * horizontal * data.width() * radius
                + drift * (float) Math.sin(phase + index * 0.37f);
        float y = clusterY + b * data.height() * radius * 0.72f
                + drift * 0.5f * (float) Math.cos(phase * 0.8f + index * 0.21f);
        float z = clusterZ + (float) Math.sin(a) * horizontal * data.depth() * radius
                + drift * (float) Math.cos(phase * 0.9f + index * 0.29f);
        return new Vector3f(x, y, z);
    }

    private static Vector3f vortexPoint(ParticleNpcData data, int index, int count, float phase) {
        // u runs from 0 to 1 across the indices, and a count of 1 gives 0 to avoid dividing by
        // zero. Over 3.4 turns the radius factor taper falls from 1 at the base to 0.12 at the
        // top.
        float u = count <= 1 ? 0.0f : (float) index / (count - 1);
        float turns = 3.4f;
        float theta = u * turns * TAU + phase * 1.8f + data.seed() * 0.19f;
        float taper = 0.12f + 0.88f * (1.0f - u);
        float wobble = data.variation() * 0.12f * (float) Math.sin(theta * 2.3f + phase);
        float x = (float) Math.cos(theta) * data.width() * 0.5f * (taper + wobble);
        float y = u * data.height();
        float z = (float) Math.sin(theta) * data.depth() * 0.5f * (taper + wobble);
        return new Vector3f(x, y, z);
    }

    private static Vector3f plumePoint(ParticleNpcData data, int index, int count, float phase) {
        float u = count <= 1 ? 0.0f : (float) index / (count - 1);
        // Each point gets a random angle that turns faster higher up. radial grows from 0.04 at
        // the base to 0.46 at the top, times a random 0.4 to 1 factor.
        float theta = hash01(index, data.seed(), 53) * TAU + phase * (0.2f + u * 0.5f);
        float radial = (0.04f + 0.42f * u) * (0.4f + 0.6f * hash01(index, data.seed(), 67));
        // The curl scales with u, so the base of the plume stays in place while the top sways.
        float curlX = data.variation() * u * (float) Math.sin(phase * 0.8f + u * 5.0f + data.seed());
        float curlZ = data.variation() * u * (float) Math.cos(phase * 0.7f + u * 4.0f + data.seed() * 0.7f);
        float x = (float) Math.cos(theta) * data.width() * radial + curlX;
        float y = u * data.height();
        float z = (float) Math.sin(theta) * data.depth() * radial + curlZ;
        return new Vector3f(x, y, z);
    }

    private static Vector3f wispPoint(ParticleNpcData data, int index, int count, float phase) {
        int strands = 4;
        // Points take turns among four strands, and step is a point's position along its strand.
        // Example: count 10 gives steps = (10+3)/4 - 1 = 2, so steps 0, 1 and 2 map u to 0, 0.5
        // and 1. Math.max(1, …) avoids a zero divisor when count is 4 or less, and Math.min caps u
        // at 1.
        int strand = Math.floorMod(index + data.seed(), strands);
        int step = index / strands;
        int steps = Math.max(1, (count + strands - 1) / strands - 1);
        float u = Math.min(1.0f, (float) step / steps);
        float strandPhase = strand * (TAU / strands) + data.seed() * 0.23f;
        float sway = phase * 0.7f + u * 4.8f + strandPhase;
        float x = (float) Math.sin(sway) * data.width() * (0.12f + 0.20f * u);
        float y = u * data.height();
        float z = (float) Math.cos(sway * 0.83f + strandPhase) * data.depth() * (0.10f + 0.18f * u);
        float curl = data.variation() * 0.15f * (float) Math.sin(phase + u * 9.0f + strandPhase);
        // The same curl is added to x and subtracted from z, pushing the point along a diagonal.
        return new Vector3f(x + curl, y, z - curl);
    }

    // Deterministic integer hash mapped to [0, 1)
    private static float hash01(int index, int seed, int salt) {
        // Index, seed and salt are mixed by multiply, xor and shift rounds, so each salt gives an
        // independent value for the same index. Masking off the sign bit and dividing by
        // Integer.MAX_VALUE scales the result into the unit range.
        int value = index * 0x1f123bb5 ^ seed * 0x5f356495 ^ salt * 0x6c8e9cf5;
        value ^= value >>> 16;
        value *= 0x7feb352d;
        value ^= value >>> 15;
        value *= 0x846ca68b;
        value ^= value >>> 16;
        return (value & 0x7fffffff) / (float) Integer.MAX_VALUE;
    }

    private static float seedPhase(int seed) {
        // Gives each seed a fixed starting angle, so forms with different seeds are out of step at
        // time zero.
        return hash01(0, seed, 97) * TAU;
    }
}
