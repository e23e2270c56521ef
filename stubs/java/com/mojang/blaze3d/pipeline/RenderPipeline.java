// Stand-in for Mojang's RenderPipeline: names how a GUI element would be drawn.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
