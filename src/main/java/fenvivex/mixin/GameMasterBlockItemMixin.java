package fenvivex.mixin;

import fenvivex.match.ActiveMatch;
import fenvivex.match.ClaimDetector;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.GameMasterBlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Game-master blocks can be placed by anyone while a bingo match is running,
// not only by players who may normally use them.
@Mixin(GameMasterBlockItem.class)
public class GameMasterBlockItemMixin {
    /**
     * Replaces only the permission check in getPlacementState, so the rest of the placement logic
     * runs unchanged.
     */
    @Redirect(method = "getPlacementState", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;canUseGameMasterBlocks()Z"))
    private boolean fenviVex$placeInBingo(Player player, BlockPlaceContext context) {
        // Players who already have the permission keep it, match or no match.
        if (player.canUseGameMasterBlocks()) return true;
        // The server's match lookup is not available on the client, so the client uses its own
        // copy of the match state and allows placement only while PLAYING.
        if (context.getLevel().isClientSide()) { // the client only knows its own match state
            ActiveMatch match = ActiveMatch.current();
            return match != null && match.phase() == ActiveMatch.Phase.PLAYING;
        }
        // On the server, any match found for this server allows placement.
        return ClaimDetector.matchFor(context.getLevel().getServer()) != null;
    }
}
