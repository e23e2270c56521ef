package fenvivex.match;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import fenvivex.Loaded;
import fenvivex.square.Board;
import fenvivex.square.Pool;
import fenvivex.square.Square;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

/** A stand-in integrated server over saves/<folder> with one player, and a practice match on picked pool squares. */
public final class TestWorld {
    /**
     * The folder match() makes its matches for; claims only happen in a world under this name.
     */
    public static final String WORLD = "bingo-test";

    static {
        // ClaimDetector and SecretCommands are registered once, by the mod's entrypoint.
        Loaded.init();
    }

    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    /**
     * Every listener call is appended, duplicates included; claimed() sorts a copy.
     */
    final List<Integer> claims = new ArrayList<>();

    public TestWorld(String folder) {
        server = new MinecraftServer(Path.of("saves", folder));
        level = server.overworld();
        // Centre of block 0,64,0; tests put blocks around that spot for the touch and standing
        // checks.
        player = join(0.5, 64, 0.5);
    }

    ServerPlayer join(double x, double y, double z) {
        ServerPlayer p = new ServerPlayer(server, level, UUID.randomUUID());
        p.setPos(x, y, z);
        // Added to the player list so that server ticks see the player.
        server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    /**
     * Makes the current match: board square i is picks[i] ("KIND path [MODE|charged]", a POTION by its potion),
     * the rest unclaimable padding. Claim requests land in claims.
     */
    ActiveMatch match(boolean playing, String... picks) {
        // The smallest square board that holds every pick: 6 picks → 3x3, leaving 3 padding
        // squares.
        int size = (int) Math.ceil(Math.sqrt(picks.length));
        ActiveMatch m = new ActiveMatch("t", WORLD, 1, Board.newSeed(), size, "Alex", 0, false);
        int[] board = new int[size * size];
        Square.Mode[] modes = new Square.Mode[board.length];
        int[] owners = new int[board.length];
        Arrays.fill(owners, ActiveMatch.NOBODY);
        Arrays.fill(modes, Square.Mode.OBTAIN);
        // Padding is the pool's uncharged shulker MOB square, which no test kills; the same square
        // may repeat on this board.
        Arrays.fill(board, find("MOB shulker"));
        for (int i = 0; i < picks.length; i++) {
            board[i] = find(picks[i]);
            String[] t = picks[i].split(" ");
            // A third word other than "charged" must be a Mode name, or valueOf throws.
            if (t.length > 2 && !t[2].equals("charged")) modes[i] = Square.Mode.valueOf(t[2]);
        }
        // restoreEndless installs the hand-picked layout with no owners and zeroed counters; its
        // board must be size*size long or it is ignored.
        m.restoreEndless(board, modes, owners, 0, 0, 0);
        // Set before the countdown so no claim request is missed.
        m.setListener(claims::add);
        if (playing) m.startCountdown(System.currentTimeMillis() - 1);
        ActiveMatch.set(m);
        return m;
    }

    /**
     * Returns the first pool index whose kind, path and charged flag all match; a POTION is
     * matched by its potion id, other kinds by id. The charged flag must match exactly, so "MOB
     * creeper" finds only the uncharged square.
     */
    private static int find(String pick) {
        String[] t = pick.split(" ");
        Square.Kind kind = Square.Kind.valueOf(t[0]);
        boolean charged = t.length > 2 && t[2].equals("charged");
        List<Square> pool = Pool.squares();
        for (int i = 0; i < pool.size(); i++) {
            Square s = pool.get(i);
            Identifier id = kind == Square.Kind.POTION ? s.potion() : s.id();
            if (s.kind() == kind && id != null && id.getPath().equals(t[1]) && s.charged() == charged) return i;
        }
        throw new IllegalArgumentException("not in the pool: " + pick);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    List<Integer> claimed() {
        return claims.stream().sorted().toList();
    }

    @SuppressWarnings("unchecked")
    static <T> EntityType<T> type(String path) {
        return (EntityType<T>) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace(path));
    }
}
