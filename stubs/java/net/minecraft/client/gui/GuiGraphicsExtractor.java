// Stand-in for Minecraft's GuiGraphicsExtractor: nothing is drawn; one frame's text, fills, sprites, items and
// tooltip are recorded in order, text at its position after the pose.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public class GuiGraphicsExtractor {
	private final int width, height;
	private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
	/** What the frame holds, one entry per element: "text", "fill", "sprite", "item", "entity". */
	public final List<String> elements = new ArrayList<>();
	/** The frame's text in drawing order. */
	public final List<String> texts = new ArrayList<>();
	private @Nullable List<FormattedCharSequence> tooltip;

	public GuiGraphicsExtractor(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int guiWidth() {
		return width;
	}

	public int guiHeight() {
		return height;
	}

	public Matrix3x2fStack pose() {
		return pose;
	}

	private String at(float x, float y) {
		Vector2f p = pose.transformPosition(x, y, new Vector2f());
		return Math.round(p.x) + "," + Math.round(p.y);
	}

	public void fill(int x0, int y0, int x1, int y1, int color) {
		elements.add("fill " + at(x0, y0) + " " + Integer.toHexString(color));
	}

	public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
		// Recorded as a plain fill in the top colour; the game draws a vertical gradient from top
		// to bottom.
		fill(x0, y0, x1, y1, top);
	}

	public void outline(int x, int y, int w, int h, int color) {
		elements.add("outline " + at(x, y) + " " + w + "x" + h);
	}

	public void text(Font font, String text, int x, int y, int color, boolean shadow) {
		texts.add(text);
		elements.add("text " + at(x, y) + " " + text);
	}

	public void text(Font font, String text, int x, int y, int color) {
		text(font, text, x, y, color, true);
	}

	public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
		text(font, text.text(), x, y, color, shadow);
	}

	public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
		text(font, text.text(), x, y, color, true);
	}

	public void centeredText(Font font, String text, int x, int y, int color) {
		text(font, text, x - font.width(text) / 2, y, color);
	}

	public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
		centeredText(font, text.text(), x, y, color);
	}

	public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) {
		elements.add("sprite " + at(x, y) + " " + sprite);
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
			int srcW, int srcH, int texW, int texH, int color) {
		elements.add("sprite " + at(x, y) + " " + texture);
	}

	public void fakeItem(ItemStack stack, int x, int y) {
		elements.add("item " + at(x, y) + " " + stack.getItem());
	}

	public void entity(EntityRenderState state, float scale, Vector3f offset, Quaternionf pose, @Nullable Quaternionf camera,
			int x0, int y0, int x1, int y1) {
		elements.add("entity " + at(x0, y0) + " " + state.entityType);
	}

	public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
		tooltip = lines;
	}

	public void nextStratum() {
		elements.add("stratum");
	}

	/** The tooltip's lines, drawn last (stand-in helper; they count among the frame's text). */
	public List<String> tooltip() {
		return tooltip == null ? List.of() : tooltip.stream().map(FormattedCharSequence::text).toList();
	}
}
