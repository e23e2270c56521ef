package fenvivex.client.ui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import fenvivex.client.mixin.LivingEntityRendererAccessor;
import fenvivex.square.Square;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.CreeperRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Draws a square's icon: its rendered item, falling back to the first letter of its name. Living mobs render as a 3D
 * model. Effect squares show the actual status-effect sprite rather than the potion item; charged creepers show the
 * electric shell.
 */
public final class SquareIcon {
    private static final float PREVIEW_YAW = 210.0f;
    /** Throwaway instances, one per entity type; they only exist to be rendered, never ticked or added to a level. */
    private static final Map<EntityType<?>, Entity> MODELS = new HashMap<>();
    /** Preview models are created against this level; if the player swaps worlds the whole cache rebuilds. */
    private static @Nullable ClientLevel modelLevel;
    /** Negative ids so a preview model never shares an id with a real entity. */
    private static int nextId = -1000;

    private SquareIcon() {
    }

    /**
     * Draws a square's icon.
     *
     * <p>The icon is just flavour (item sprite, mob preview, the status-effect sprite, or the first letter), so a failure
     * while drawing it is caught and the first letter is drawn instead.
     */
    public static void draw(final GuiGraphicsExtractor g, final Square square, final int x, final int y, final int size) {
        SquareIcon.draw(g, square, x, y, size, PREVIEW_YAW);
    }

    public static void draw(final GuiGraphicsExtractor g, final Square square, final int x, final int y, final int size, final float mobYaw) {
        // Any runtime failure inside the icon draw falls back to the letter, so a square always
        // shows something.
        if (!Ui.safely("icon " + square.id(), () -> SquareIcon.drawUnsafe(g, square, x, y, size, mobYaw))) {
            SquareIcon.letter(g, square, x, y, size);
        }
    }

    private static void drawUnsafe(final GuiGraphicsExtractor g, final Square square, final int x, final int y, final int size, final float mobYaw) {
        // A mob square whose model cannot be built or rendered goes on to the effect, letter or
        // item branches below.
        if (square.kind() == Square.Kind.MOB && SquareIcon.drawMob(g, square, x, y, size, mobYaw)) {
            return;
        }
        if (square.kind() == Square.Kind.EFFECT) {
            // The effect sprite is drawn at 18 or 36 pixels only, centred in the tile; a tile
            // under 18 lets the sprite overflow its edges.
            int px = size >= 36 ? 36 : 18;
            g.blitSprite(RenderPipelines.GUI_TEXTURED, Hud.getMobEffectSprite(square.effect()), x + (size - px) / 2, y + (size - px) / 2, px, px);
            return;
        }
        // Items are not ready yet, so the letter is drawn instead of an item stack.
        if (!Square.itemsReady()) {
            SquareIcon.letter(g, square, x, y, size);
            return;
        }
        SquareIcon.item(g, square.iconStack(), x, y, size);
    }

    /** The first-letter icon, guarded against an odd display name. */
    private static void letter(final GuiGraphicsExtractor g, final Square square, final int x, final int y, final int size) {
        String name;
        try {
            name = square.displayName().getString();
        } catch (RuntimeException e) {
            // Falls back to the id path when the display name throws.
            name = square.id().getPath();
        }
        String letter = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT);
        // Letter scale is one step per 12 pixels, kept between 1 and 3; the font is 8 pixels high,
        // so a 30-pixel tile gives scale 2 and a 16-pixel glyph.
        int scale = Math.max(1, Math.min(3, size / 12));
        g.pose().pushMatrix();
        g.pose().translate(x + size / 2.0f, y + (size - 8 * scale) / 2.0f);
        g.pose().scale(scale, scale);
        g.centeredText(Minecraft.getInstance().font, letter, 0, 0, 0xFFE8E8E8);
        g.pose().popMatrix();
    }

    public static void item(final GuiGraphicsExtractor g, final ItemStack stack, final int x, final int y, final int size) {
        // Whole-number scales only, between 1 and 3: a 40-pixel tile gives scale 2, a 32-pixel
        // stack, offset 4 on each side.
        final int scale = Math.max(1, Math.min(3, size / 16));
        final int px = 16 * scale;
        final int ox = x + (size - px) / 2;
        final int oy = y + (size - px) / 2;
        // At scale 1 the stack is drawn directly, with no pose push.
        if (scale == 1) {
            g.fakeItem(stack, ox, oy);
        } else {
            g.pose().pushMatrix();
            g.pose().translate(ox, oy);
            g.pose().scale(scale, scale);
            g.fakeItem(stack, 0, 0);
            g.pose().popMatrix();
        }
    }

    /** Renders the mob; returns false (drawing nothing) if it cannot be, so the caller falls back to the other icons. */
    private static boolean drawMob(final GuiGraphicsExtractor g, final Square square, final int x, final int y, final int size, final float yaw) {
        Entity entity = SquareIcon.model(square.entityType());
        if (entity == null) {
            return false;
        }
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        @SuppressWarnings("unchecked")
        EntityRenderer<Entity, ?> renderer = (EntityRenderer<Entity, ?>) dispatcher.getRenderer(entity);
        EntityRenderState st = renderer.createRenderState(entity, 1.0f);
        // A preview only: no shadow and no outline.
        st.shadowPieces.clear();
        st.outlineColor = 0;
        if (st instanceof CreeperRenderState creeperState && square.charged()) {
            creeperState.isPowered = true;
        }
        if (st instanceof LivingEntityRenderState living) {
            // Body turned by the given yaw, head straight, drawn at unit scale.
            living.bodyRot = yaw;
            living.yRot = 0.0f;
            living.xRot = 0.0f;
            // The box is divided by the old scale before that scale is reset to 1, so a scaled-up
            // or baby mob is framed by its unit-scale size.
            living.boundingBoxWidth /= living.scale;
            living.boundingBoxHeight /= living.scale;
            living.scale = 1.0f;
        }
        float s;
        Vector3f offset;
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        // Tilt slightly toward the viewer, and frame the model's body rather than the whole bounding box so
        // overhanging parts crop off the tile instead of shrinking the body.
        Quaternionf facing = new Quaternionf().rotateX((float) Math.toRadians(-10.0));
        pose.mul(facing);
        // Only living render states are measured; any other state leaves body null and takes the
        // bounding-box branch.
        float[] body = st instanceof LivingEntityRenderState living ? SquareIcon.outline(renderer, living, pose) : null;
        if (body != null) {
            // Scale fits the longer side of the measured outline into 92% of the tile; the 0.3
            // floor stops a tiny or flat model from blowing up. A 32-pixel tile over a 1.6-unit
            // body gives a scale of 18.4.
            s = size * 0.92f / Math.max(0.3f, Math.max(body[2] - body[0], body[3] - body[1]));
            // Moves the centre of the measured outline to the origin, so the body sits in the
            // middle of the tile.
            offset = new Vector3f(-(body[0] + body[2]) / 2.0f, -(body[1] + body[3]) / 2.0f, 0.0f);
        } else {
            // Fallback when the model cannot be measured: frame the generic bounding box.
            s = size * 0.9f / Math.max(0.3f, Math.max(st.boundingBoxHeight, st.boundingBoxWidth));
            // Lifts the model by half its height, so its middle rather than its feet lands at the
            // origin.
            offset = new Vector3f(0.0f, st.boundingBoxHeight / 2.0f, 0.0f);
        }
        g.entity(st, s, offset, pose, facing, x, y, x + size, y + size);
        return true;
    }

    /**
     * The screen-space bounding box (x0, y0, x1, y1) of the mob's model geometry, in the pose and orientation it is
     * drawn with, or null if the renderer has no living model or it cannot be measured.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static float @Nullable [] outline(final EntityRenderer<Entity, ?> renderer, final LivingEntityRenderState st, final Quaternionf screen) {
        if (!(renderer instanceof LivingEntityRenderer lr)) {
            return null;
        }
        try {
            EntityModel model = lr.getModel();
            // Poses the model for this state first; otherwise the extents come from whatever pose
            // was left by the last render.
            model.setupAnim(st);
            PoseStack pose = new PoseStack();
            // Applies the same rotations, scale and flips as the draw, in the same order, so the
            // measured extents match what ends up on screen.
            pose.rotate(screen);
            pose.scale(st.scale, st.scale, st.scale);
            pose.rotateDegrees(Axis.YP, 180.0f - st.bodyRot);
            pose.scale(-1.0f, -1.0f, 1.0f);
            ((LivingEntityRendererAccessor) lr).bingo$scale(st, pose);
            // Shifts the model down to the same origin the renderer uses; a change here offsets
            // the centring in drawMob.
            pose.translate(0.0f, -1.501f, 0.0f);
            // Starts inverted, so any single reported point replaces it; if nothing is reported,
            // box[0] stays greater than box[2] and null is returned.
            float[] box = new float[] {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            model.root().getExtentsForGui(pose, p -> {
                box[0] = Math.min(box[0], p.x());
                box[1] = Math.min(box[1], p.y());
                box[2] = Math.max(box[2], p.x());
                box[3] = Math.max(box[3], p.y());
            });
            return box[0] <= box[2] ? box : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A living instance of the type, reused while the client level stays the same. Null if it can't be built. */
    private static @Nullable Entity model(final EntityType<?> type) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        // Cached models hold the level they were made with, so a level change drops them all
        // rather than keep models tied to the old level.
        if (level != SquareIcon.modelLevel) {
            SquareIcon.MODELS.clear();
            SquareIcon.modelLevel = level;
        }
        // A null result is not stored by computeIfAbsent, so a type that failed or is not living
        // is tried again on every call.
        return SquareIcon.MODELS.computeIfAbsent(type, t -> {
            try {
                Entity entity = t.create(level, EntitySpawnReason.LOAD);
                if (!(entity instanceof LivingEntity)) {
                    return null; // only living types get a preview model
                }
                // Counts down from -1000 and is never reset, so ids stay unique across cache
                // rebuilds.
                entity.setId(SquareIcon.nextId--);
                return entity;
            } catch (RuntimeException e) {
                return null;
            }
        });
    }
}
