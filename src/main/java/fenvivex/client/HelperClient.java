package fenvivex.client;

import com.mojang.math.Transformation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fenvivex.FenviVex;
import fenvivex.client.ui.Ui;
import fenvivex.helper.Helper;
import fenvivex.helper.Plan;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The client face of {@link Helper}: a chat line for each new plan step, an arrow towards the
 * step's nearest target, and glowing outlines on the step's blocks.
 */
public final class HelperClient {
    public static final Identifier HUD_ID = FenviVex.id("helper");

    /**
     * Compared after trimming, collapsing runs of whitespace and ignoring case, so "  Random
     * HELPHEHE " matches too.
     */
    private static final String COMMAND = "random helphehe";

    /**
     * Client-only outline displays take ids counting down from here, one new id per outline, never
     * reused.
     */
    private static int nextId = -1_000_000;
    /**
     * Outlines keyed by block position; all of them live in outlineLevel.
     */
    private static final Map<BlockPos, Display> OUTLINES = new HashMap<>();
    /**
     * Ids of entities drawn glowing, rebuilt every tick from the step's entities and the outline
     * displays.
     */
    private static final Set<Integer> GLOWING = new HashSet<>();
    private static @Nullable ClientLevel outlineLevel;

    /** The last step we said in chat — new lines come only when the step itself changes. */
    private static @Nullable String lastLine;

    /** The last searching line said — a search is chatted once, not on every tick. */
    private static @Nullable String lastSearch;

    /** How many of the following steps the HUD lists under the current step. */
    private static final int NEXT_SHOWN = 3;

    private HelperClient() {
    }

    /**
     * Toggles the helper and returns true when the command matches; any other command returns
     * false untouched.
     */
    public static boolean handleCommand(String command) {
        if (!command.trim().replaceAll("\\s+", " ").equalsIgnoreCase(COMMAND)) {
            return false;
        }
        boolean on = !Helper.enabled();
        Helper.setEnabled(on);
        // Forgetting the last lines makes the current step be chatted again once the helper is
        // back on.
        lastLine = null;
        lastSearch = null;
        say(Component.literal(on ? "Helper on" : "Helper off"));
        return true;
    }

    private static void say(Component text) {
        Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(
                text.copy().withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    /** Whether this entity should currently render glowing. */
    public static boolean glows(Entity entity) {
        return GLOWING.contains(entity.getId());
    }

    public static void tick(Minecraft mc) {
        Ui.safely("helper", () -> tickUnsafe(mc));
    }

    private static void tickUnsafe(Minecraft mc) {
        // No world, no player or not in a match world means no plan: outlines go and nothing is
        // chatted.
        Plan plan = mc.level == null || mc.player == null || !BingoSession.get().inMatchWorld()
                ? null : Helper.plan();
        if (plan == null) {
            clear();
            // While the helper stays on, lastLine survives, so coming back to the same step
            // doesn't repeat it.
            if (!Helper.enabled()) {
                lastLine = null;
            }
            return;
        }

        Plan.Step step = plan.step();
        String line = plan.target() + ": " + step.text();

        // Digits are masked so a changing number doesn't re-send the line; a search keys on its target only.
        String key = plan.searching() ? "searching:" + plan.target() : line.replaceAll("\\d+", "#");
        // Chat only while square() is non-negative and the key differs; a search already chatted
        // stays quiet even after other steps came between.
        if (plan.square() >= 0 && !key.equals(lastLine) && !(plan.searching() && key.equals(lastSearch))) {
            if (plan.searching()) {
                lastSearch = key;
            }
            lastLine = key;
            Vec3 to = arrowTarget(mc, step);
            // Adds distance, compass point and height, e.g. " · 40m NE, 12 above"; nothing without
            // an arrow target.
            String where = to == null ? ""
                    : " · " + meters(mc, to) + " " + compass(mc.player.position(), to) + vertical(mc, to, true);
            // Searching shows no step list, so it carries no step-count prefix either.
            int steps = plan.searching() ? 0 : 1 + plan.next().size();
            // With three steps to follow this reads "[1/4] "; a lone step gets no prefix.
            say(Component.literal((steps > 1 ? "[1/" + steps + "] " : "") + line + where));
        }

        // Outlines update first so displays added this tick are in the glow set below.
        updateOutlines(mc.level, step);
        GLOWING.clear();
        GLOWING.addAll(step.entities());
        for (Display display : OUTLINES.values()) {
            GLOWING.add(display.getId());
        }
    }

    /**
     * Keep one client-side outline display on each of the step's blocks, dropping outlines for
     * blocks no longer wanted and block outlines whose block has turned to air.
     */
    private static void updateOutlines(ClientLevel level, Plan.Step step) {
        // Displays of a previous level are dropped from the map without being removed from that
        // level.
        if (outlineLevel != level) {
            OUTLINES.clear();
            outlineLevel = level;
        }

        Set<BlockPos> wanted = new HashSet<>(step.blocks());
        // Each dropped entry is also taken out of the level, so map and level keep the same
        // displays.
        OUTLINES.entrySet().removeIf(entry -> {
            BlockState now = level.getBlockState(entry.getKey());
            boolean gone = !wanted.contains(entry.getKey())
                    // A mined block loses its block outline; item outlines stay.
                    || now.isAir() && !(entry.getValue() instanceof Display.ItemDisplay);
            if (gone) {
                level.removeEntity(entry.getValue().getId(), Entity.RemovalReason.DISCARDED);
            }
            return gone;
        });

        // A wanted block that is air now gets no outline and is tried again next tick.
        for (BlockPos pos : wanted) {
            if (OUTLINES.containsKey(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // Nothing to outline on air.
            if (state.isAir()) {
                continue;
            }
            Display display = outline(level, pos, state);
            display.setId(nextId--);
            level.addEntity(display);
            OUTLINES.put(pos, display);
        }
    }

    /** A display copying the block (or its item) at the position, with a short view range. */
    private static Display outline(ClientLevel level, BlockPos pos, BlockState state) {
        // Scaled just under a full block.
        float scale = 0.996f;
        Item item = state.getBlock().asItem();
        Display display;
        if (state.getRenderShape() == RenderShape.MODEL && state.getFluidState().isEmpty()) {
            Display.BlockDisplay block = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, level);
            block.setBlockState(state);
            block.setPos(pos.getX(), pos.getY(), pos.getZ());
            // A block display is placed at the block's corner, so it's shifted by half the shrink:
            // (1 - 0.996) / 2 = 0.002 per axis keeps it centered.
            float inset = (1.0F - scale) / 2.0F;
            block.setTransformation(new Transformation(new Vector3f(inset, inset, inset), null,
                    new Vector3f(scale, scale, scale), null));
            display = block;
        } else {
            // Fluids and non-model blocks show an item instead (glass for fluids and itemless
            // blocks), centered on the block instead of inset.
            Display.ItemDisplay shown = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, level);
            // Glass stands in for fluids and for blocks whose item is air.
            ItemStack stack = state.getFluidState().isEmpty() && item != Items.AIR
                    ? new ItemStack(item) : new ItemStack(Blocks.GLASS.asItem());
            shown.setItemStack(stack);
            shown.setItemTransform(ItemDisplayContext.NONE);
            // An item display is drawn around its position, so it goes at the block's middle and
            // needs no shift.
            shown.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            shown.setTransformation(new Transformation(null, null, new Vector3f(scale, scale, scale), null));
            display = shown;
        }
        display.setViewRange(8.0F);
        return display;
    }

    /**
     * Removes every outline from the level it was added to and stops all glowing.
     */
    private static void clear() {
        GLOWING.clear();
        // outlineLevel is null only before any outline was made, when OUTLINES is still empty.
        if (outlineLevel != null) {
            for (Display display : OUTLINES.values()) {
                outlineLevel.removeEntity(display.getId(), Entity.RemovalReason.DISCARDED);
            }
        }
        OUTLINES.clear();
    }

    private static @Nullable Vec3 arrowTarget(Minecraft mc, Plan.Step step) {
        // A step with its own arrow points there only while we're in its dimension; otherwise
        // the arrow goes to the nearest of the step's blocks and entities.
        if (step.arrow() != null) {
            // A null dimension means the arrow applies in every dimension.
            return step.dimension() != null && step.dimension() != mc.level.dimension()
                    ? null : Vec3.atCenterOf(step.arrow());
        }
        Vec3 me = mc.player.position();
        Vec3 best = null;
        for (BlockPos pos : step.blocks()) {
            Vec3 at = Vec3.atCenterOf(pos);
            // Squared distances order the same as distances, without a square root.
            if (best == null || at.distanceToSqr(me) < best.distanceToSqr(me)) {
                best = at;
            }
        }
        for (int id : step.entities()) {
            // Entities not loaded on this client come back null and are skipped.
            Entity entity = mc.level.getEntity(id);
            if (entity != null && (best == null || entity.position().distanceToSqr(me) < best.distanceToSqr(me))) {
                best = entity.position();
            }
        }
        // Null when the step has no blocks and none of its entities are loaded.
        return best;
    }

    public static void extract(GuiGraphicsExtractor g, DeltaTracker delta) {
        Ui.safely("helper HUD", () -> extractUnsafe(g));
    }

    private static void extractUnsafe(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        Plan plan = mc.level == null || mc.player == null || !BingoSession.get().inMatchWorld()
                ? null : Helper.plan();
        // Nothing is drawn while any screen is open.
        if (plan == null || mc.gui.screen() != null) {
            return;
        }
        Vec3 to = arrowTarget(mc, plan.step());
        if (to == null) {
            // Without an arrow the step list takes the top of the screen.
            stepLine(g, mc, plan, 8);
            return;
        }

        // Starts below the arrow (y 22), its distance (y 34) and height (y 44).
        stepLine(g, mc, plan, 56);

        Vec3 me = mc.player.position();
        // Angle from +x towards +z in degrees; minus 90 puts it on the yaw scale, where 0 faces
        // +z, so it can be taken from the player's yaw.
        double targetYaw = Mth.atan2(to.z - me.z, to.x - me.x) * 57.2957763671875 - 90.0;
        // Within -180 to 180; 0 leaves the arrow pointing up, meaning straight ahead.
        float relative = Mth.wrapDegrees((float) (targetYaw - mc.player.getYRot()));

        int cx = g.guiWidth() / 2;
        int y = 22;
        // Rotation turns about (cx, 22); scaling after it doubles the glyph without moving that
        // pivot.
        g.pose().pushMatrix();
        g.pose().translate(cx, y);
        g.pose().rotate(relative * (float) (Math.PI / 180.0));
        g.pose().scale(2.0f, 2.0f);
        // Drawn half a line up so the glyph sits centered on the pivot.
        g.centeredText(mc.font, "▲", 0, -4, 0xFFFFFFFF);
        g.pose().popMatrix();
        g.centeredText(mc.font, meters(mc, to), cx, y + 12, 0xFFFFFFFF);
        String height = vertical(mc, to, false);
        if (!height.isEmpty()) {
            g.centeredText(mc.font, height, cx, y + 22, 0xFFFFE066);
        }
    }

    /** "↓ 47 below"/"↑ 112 above", empty under 4 blocks; the chat form drops the arrow. */
    private static String vertical(Minecraft mc, Vec3 to, boolean chat) {
        // Height to the player's feet, rounded to whole blocks.
        int dy = (int) Math.round(to.y - mc.player.getY());
        if (Math.abs(dy) < 4) {
            return "";
        }
        String text = dy < 0 ? "↓ " + (-dy) + " below" : "↑ " + dy + " above";
        // substring(2) drops the arrow and its space: "↓ 47 below" becomes ", 47 below".
        return chat ? ", " + text.substring(2) : text;
    }

    private static void stepLine(GuiGraphicsExtractor g, Minecraft mc, Plan plan, int y) {
        // Text wraps at 360 pixels, or narrower on small screens with 10 pixels spare each side.
        int max = Math.min(g.guiWidth() - 20, 360);
        int cx = g.guiWidth() / 2;
        int row = 0;

        // Searching has no route, so there's nothing after it.
        List<String> next = plan.searching() ? List.of() : plan.next();
        int steps = 1 + next.size();
        line(g, mc, Component.literal(plan.target() + (steps > 1 ? "  ·  " + steps + " steps" : "")).getVisualOrderText(),
                cx, y + row++ * 10, 0xFFFFE066);

        String text = (steps > 1 ? "1. " : "") + plan.step().text();
        List<FormattedCharSequence> lines = mc.font.split(Component.literal(text), max);
        // The current step shows at most three wrapped lines.
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            line(g, mc, lines.get(i), cx, y + row++ * 10, 0xFFFFFFFF);
        }

        if (plan.searching()) {
            return;
        }
        for (int i = 0; i < Math.min(NEXT_SHOWN, next.size()); i++) {
            // Following steps are numbered from 2 and cut to their first wrapped line.
            String then = (i + 2) + ". " + next.get(i);
            line(g, mc, mc.font.split(Component.literal(then), max).getFirst(), cx, y + row++ * 10, 0xFFA0A0A0);
        }
        // With 5 following steps, steps 2 to 4 show and "+2 more · " leads the last row.
        String left = next.size() > NEXT_SHOWN ? "+" + (next.size() - NEXT_SHOWN) + " more · " : "";
        line(g, mc, Component.literal(left + duration(plan.seconds())).getVisualOrderText(),
                cx, y + row * 10, 0xFF808080);
    }

    private static void line(GuiGraphicsExtractor g, Minecraft mc, FormattedCharSequence text,
                             int cx, int y, int color) {
        int w = mc.font.width(text);
        // Translucent dark box, 2 pixels wider than the text each side, spanning the 10-pixel row.
        g.fill(cx - w / 2 - 2, y - 1, cx + w / 2 + 2, y + 9, 0x90000000);
        g.centeredText(mc.font, text, cx, y, color);
    }

    /** The estimate rounded to whole minutes. */
    private static String duration(double seconds) {
        if (seconds < 60) {
            return "under a minute to finish";
        }
        // Rounds half up: 89 s gives "~1 min", 90 s gives "~2 min".
        return "~" + Math.round(seconds / 60.0) + " min to finish";
    }

    private static String meters(Minecraft mc, Vec3 to) {
        // Straight-line distance in three dimensions, rounded to whole meters.
        return Math.round(Math.sqrt(mc.player.position().distanceToSqr(to))) + "m";
    }

    private static String compass(Vec3 from, Vec3 to) {
        // Bearing with 0 at north (-z) and 90 at east (+x); dx 1, dz -1 gives 45, NE.
        double angle = Math.toDegrees(Math.atan2(to.x - from.x, -(to.z - from.z)));
        String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Nearest 45-degree sector; floorMod wraps negative sectors, so -45 degrees (sector -1)
        // gives NW.
        return names[Math.floorMod(Math.round(angle / 45.0), 8)];
    }
}
