/*
 * Wires the bingo mod's client side into Fabric events at startup. Each client tick advances the
 * session and the helper, runs at most one deferred screen action queued by /savelater or /bingo
 * once no screen is open, and drains the three key mappings. Typed commands pass first through the
 * helper and then through a singleplayer-only command gate. After any screen initialises, bingo
 * buttons are added to the world and server lists, the title screen and a match world's pause
 * menu. On that pause menu, Open to LAN is disabled and Save and Quit may be replaced.
 */
package fenvivex.client;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import fenvivex.FenviVex;
import fenvivex.SecretCommands;
import fenvivex.client.ui.BingoMenuScreen;
import fenvivex.client.ui.BoardHud;
import fenvivex.client.ui.BoardScreen;
import fenvivex.client.ui.DrawScreen;
import fenvivex.client.ui.SaveLaterScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;

public class FenviVexClient implements ClientModInitializer {
    /**
     * Registered during class initialisation, so each mapping exists before onInitializeClient
     * runs; the tick handler polls it with consumeClick.
     */
    public static final KeyMapping BOARD_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.minecraft-bingo.board", 5, KeyMapping.Category.GAMEPLAY));
    public static final KeyMapping MENU_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.minecraft-bingo.menu", 17, KeyMapping.Category.GAMEPLAY));
    public static final KeyMapping ACCEPT_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.minecraft-bingo.accept", 13, KeyMapping.Category.GAMEPLAY));

    // mod id whose presence means Lunar Client is running
    private static final String LUNAR = "ichor";

    // set by the /savelater and /bingo commands, run once no screen is open
    private static Runnable pendingOpen;

    /**
     * Buttons are located by equality with these components, so only widgets whose message uses
     * the same translation key match.
     */
    private static final Component SINGLEPLAYER = Component.translatable("menu.singleplayer");
    private static final Component OPEN_TO_LAN = Component.translatable("menu.shareToLan");
    private static final Component STATS = Component.translatable("gui.stats");

    @Override
    public void onInitializeClient() {
        // Only logs a hint; nothing else changes for that client.
        if (FabricLoader.getInstance().isModLoaded(LUNAR))
            FenviVex.LOGGER.info(
                    "Lunar Client detected: open Bingo with the N key, /bingo, or the bingo button "
                            + "in the world and server lists");
        // Both elements are appended last, board first, so the helper's element is registered
        // after the board's.
        HudElementRegistry.addLast(BoardHud.ID, BoardHud::extract);
        HudElementRegistry.addLast(HelperClient.HUD_ID, HelperClient::extract);

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Session and helper tick every client tick, before the deferred action and the keys,
            // even while a screen is open.
            BingoSession.get().tick();
            HelperClient.tick(mc);
            // run a deferred command open only once the chat screen has closed
            if (pendingOpen != null && mc.gui.screen() == null) {
                // Cleared before running, so a runnable that queues another action keeps it for a
                // later tick. Only one action is held: a second command typed before chat closes
                // replaces the first.
                Runnable open = pendingOpen;
                pendingOpen = null;
                open.run();
            }
            // The loop drains every queued press; presses made while a screen is open or outside a
            // match world are consumed and dropped.
            while (BOARD_KEY.consumeClick()) {
                if (mc.gui.screen() == null && BingoSession.get().inMatchWorld()) {
                    var session = BingoSession.get();
                    var match = session.match();
                    // A standing draw offer (drawOfferBy not -1) in a non-practice match opens the
                    // draw screen if someone else made it. With me = 0, an offer by 1 opens
                    // DrawScreen and one's own offer by 0 opens the board.
                    boolean offerForMe = match != null && !match.practice
                            && session.drawOfferBy() != -1 && session.drawOfferBy() != match.me;
                    mc.gui.setScreen(offerForMe ? new DrawScreen(null) : new BoardScreen());
                }
            }
            while (ACCEPT_KEY.consumeClick()) {
                if (mc.gui.screen() == null && BingoSession.get().challenge() != null)
                    BingoSession.get().acceptChallenge();
            }
            while (MENU_KEY.consumeClick()) {
                if (mc.gui.screen() == null) mc.gui.setScreen(new BingoMenuScreen(null));
            }
        });

        // intercepts typed commands: the helper's own commands, and the secret command
        // gate, which only acts in singleplayer where this client owns the server
        ClientSendMessageEvents.ALLOW_COMMAND.register(command -> {
            // Returning false keeps the command from being sent to the server.
            if (HelperClient.handleCommand(command)) return false;
            // Whitespace is collapsed and the match ignores case, so "  RANDOM   gamemodehehe "
            // still matches.
            String norm = command.trim().replaceAll("\\s+", " ");
            if (!norm.equalsIgnoreCase("random gamemodehehe")) return true;
            Minecraft mc = Minecraft.getInstance();
            net.minecraft.client.server.IntegratedServer server = mc.getSingleplayerServer();
            if (server != null) {
                // The player's UUID is read on the client thread, and the server player is looked
                // up on the server thread inside the task.
                java.util.UUID me = mc.player != null ? mc.player.getUUID() : null;
                // Queued onto the integrated server's thread, so the flags change there rather
                // than on the render thread.
                server.execute(() -> {
                    server.setGuestCommandAccess(true);
                    server.setWorldAllowCommands(true);
                    net.minecraft.server.level.ServerPlayer player = me != null
                            ? server.getPlayerList().getPlayer(me) : null;
                    if (player != null) SecretCommands.enable(server, player);
                });
                // Shown at once, before the queued server task has necessarily run.
                mc.gui.hud.getChat().addClientSystemMessage(Component.literal("Commands enabled.")
                        .withStyle(net.minecraft.ChatFormatting.GRAY,
                                net.minecraft.ChatFormatting.ITALIC));
            }
            // The gate command is swallowed in every case; with no integrated server it does
            // nothing and prints nothing.
            return false;
        });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) ->
                dispatcher.register(ClientCommands.literal("savelater")
                        .executes(ctx -> {
                            // Deferred because the chat screen is still open when the command
                            // executes. With no slot it opens the save screen if saving is
                            // possible, otherwise it runs slot 1 directly.
                            pendingOpen = () -> {
                                if (EndlessSaves.canSave()) {
                                    Minecraft.getInstance().gui.setScreen(new SaveLaterScreen(null));
                                } else EndlessSaves.command(1);
                            };
                            return 1;
                        })
                        .then(ClientCommands.argument("slot", IntegerArgumentType.integer(1, EndlessSaves.SLOTS))
                                .executes(ctx -> {
                                    int slot = IntegerArgumentType.getInteger(ctx, "slot");
                                    pendingOpen = () -> EndlessSaves.command(slot);
                                    return 1;
                                }))));

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) ->
                dispatcher.register(ClientCommands.literal("bingo")
                        .executes(ctx -> {
                            pendingOpen = () -> Minecraft.getInstance()
                                    .gui.setScreen(new BingoMenuScreen(null));
                            return 1;
                        })
                        .then(ClientCommands.literal("board")
                                .executes(ctx -> {
                                    // The match-world check happens when the action runs, not when
                                    // the command is typed; outside a match it silently does
                                    // nothing.
                                    pendingOpen = () -> {
                                        if (BingoSession.get().inMatchWorld())
                                            Minecraft.getInstance()
                                                    .gui.setScreen(new BoardScreen());
                                    };
                                    return 1;
                                }))));

        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (screen instanceof SelectWorldScreen || screen instanceof JoinMultiplayerScreen) {
                addCornerButton(client, screen);
            } else if (screen instanceof PauseScreen && BingoSession.get().inMatchWorld()) {
                lockLan(screen);
                addPauseButton(client, screen);
                addSaveLaterButton(client, screen);
            } else if (addTitleButton(client, screen)) {
                // on the title screen: refresh the session state
                BingoSession.get().refresh();
            }
        });
    }

    /**
     * The Singleplayer button doubles as the title-screen test: true only when it was found and a
     * button was added.
     */
    private static boolean addTitleButton(Minecraft client, Screen screen) {
        var widgets = Screens.getWidgets(screen);
        for (var widget : widgets) {
            if (widget.getMessage().equals(SINGLEPLAYER)) {
                var button = SpriteIconButton.builder(Component.literal("Minecraft Bingo"),
                                b -> client.gui.setScreen(new BingoMenuScreen(screen)), true)
                        .width(20)
                        .sprite(FenviVex.id("bingo_button"), 15, 15)
                        .withTootip()
                        .build();
                // placed just left of the Singleplayer button
                button.setX(widget.getX() - 24);
                // Same row, shifted 24 left: the 20-wide button plus a 4-pixel gap.
                button.setY(widget.getY());
                widgets.add(button);
                return true;
            }
        }
        // No Singleplayer widget means this is not the title screen, so the session refresh is
        // skipped.
        return false;
    }

    private static void addCornerButton(Minecraft client, Screen screen) {
        var button = SpriteIconButton.builder(Component.literal("Minecraft Bingo"),
                        b -> client.gui.setScreen(new BingoMenuScreen(screen)), true)
                .width(20)
                .sprite(FenviVex.id("bingo_button"), 15, 15)
                .withTootip()
                .build();
        // Fixed in the top-left corner of both list screens.
        button.setX(6);
        button.setY(6);
        Screens.getWidgets(screen).add(button);
    }

    // disables Open to LAN during a match
    private static void lockLan(Screen screen) {
        // Every matching widget is disabled, and the tooltip states why.
        for (var widget : Screens.getWidgets(screen)) {
            if (widget.getMessage().equals(OPEN_TO_LAN)) {
                widget.active = false;
                widget.setTooltip(Tooltip.create(Component.literal(
                        "Not available during a bingo match")));
            }
        }
    }

    private static void addPauseButton(Minecraft client, Screen screen) {
        var widgets = Screens.getWidgets(screen);
        for (var widget : widgets) {
            if (widget.getMessage().equals(STATS)) {
                var button = SpriteIconButton.builder(Component.literal("Bingo board"),
                                b -> client.gui.setScreen(new BoardScreen(screen)), true)
                        .width(20)
                        .sprite(FenviVex.id("bingo_button"), 15, 15)
                        .withTootip()
                        .build();
                // Placed 4 pixels right of the Stats button on its row.
                button.setX(widget.getX() + widget.getWidth() + 4);
                button.setY(widget.getY());
                widgets.add(button);
                // Only the first Stats widget gets a button.
                return;
            }
        }
    }

    private static final Component SAVE_AND_QUIT =
            Component.translatable("menu.returnToMenu");

    // replaces "Save and Quit" with a "Save for Later" button when an Endless run can be saved
    private static void addSaveLaterButton(Minecraft client, Screen screen) {
        // Without a saveable run the pause menu is left untouched.
        if (!EndlessSaves.canSave()) return;
        var widgets = Screens.getWidgets(screen);
        AbstractWidget quit = null;
        for (var widget : widgets)
            if (widget.getMessage().equals(SAVE_AND_QUIT)) quit = widget;
        Component label = Component.literal("Save for Later");
        // At least 204 wide, widened to the label plus 16 padding: a 60-pixel label gives 204 and
        // a 200-pixel one gives 216.
        int w = Math.max(204, client.font.width(label) + 16);
        // Centred on the old button: quit at x 100, width 204, with w 216 gives x 94. Without it,
        // the button is centred on screen at height / 4 + 120.
        int x = quit != null ? quit.getX() + (quit.getWidth() - w) / 2
                : screen.width / 2 - w / 2;
        int y = quit != null ? quit.getY() : screen.height / 4 + 120;
        if (quit != null) {
            // Taken out of both the input children and the widget list, so the old button neither
            // draws nor responds.
            screen.children().remove(quit);
            widgets.remove(quit);
        }
        widgets.add(Button.builder(label,
                        b -> client.gui.setScreen(new SaveLaterScreen(screen)))
                .bounds(x, y, w, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "Save this Endless run into one of 3 slots and quit to the menu. "
                                + "To end the run instead, open the board (bingo button) "
                                + "and press End run.")))
                .build());
    }
}
