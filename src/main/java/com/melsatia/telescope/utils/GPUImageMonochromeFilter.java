package com.melsatia.telescope.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Tints the picture: each pixel's luminance is mapped onto one colour, mixed with the original
 * by the intensity (0 keeps the original, 1 gives only the colour).
 */
public class GPUImageMonochromeFilter extends GPUImageFilter {
    /**
     * Luminance uses the Rec. 601 weights, which sum to 1. Example: white (luminance 1) under red
     * at intensity 0.5 gives mix((1,1,1), (1,0,0), 0.5) = (1, 0.5, 0.5). Alpha is kept.
     */
    public static final String MONOCHROME_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float intensity;\n"
            + "uniform vec4 filterColor;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float luminance = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "    gl_FragColor = vec4(mix(color.rgb, luminance * filterColor.rgb, intensity), color.a);\n"
            + "}";

    private final float intensity;
    private final float[] color;

    /**
     * color is RGBA in 0..1. The array itself is kept, not copied.
     */
    public GPUImageMonochromeFilter(float intensity, float[] color) {
        super(NO_FILTER_VERTEX_SHADER, MONOCHROME_FRAGMENT_SHADER);
        this.intensity = intensity;
        this.color = color;
    }
}
