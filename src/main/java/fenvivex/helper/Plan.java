package fenvivex.helper;

import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The shape of one helper answer: the square and target it is for, the step to show, how long
 * it took, whether it is still searching, and what comes next. Kept as plain data.
 */
public record Plan(int square, String target, Step step, double seconds, boolean searching,
		List<String> next) {

	/**
	 * A quantity hung on a step: the recipe makes {@code makes}, {@code per} each craft, for
	 * {@code units} units; each unit costs whatever {@code uses} lists, and {@code text} words
	 * the count.
	 */
	public record Amount(String key, Need makes, int per, int units,
			List<Use> uses, IntFunction<String> text) {

		/**
		 * The same walk scaled to a different batch. The units per craft it produces do not
		 * change, so only the batch does.
		 */
		public Amount withUnits(int units) {
			// The recipe, per-craft yield, uses and wording are carried over unchanged; only the
			// unit count differs.
			return new Amount(key, makes, per, units, uses, text);
		}
	}

	/**
	 * Something one unit of the walk costs: {@code need} at {@code perUnit}, with {@code any}
	 * listing other inputs that would count and {@code label} naming it.
	 */
	public record Use(Need need, double perUnit, List<Need> any, String label) {

		public Use(Need need, double perUnit) {
			this(need, perUnit, List.of(), need.name());
		}
	}

	/** One instruction and whatever picks out its parts in the world. */
	public record Step(String text, List<BlockPos> blocks, List<Integer> entities,
			@Nullable BlockPos arrow, @Nullable ResourceKey<Level> dimension, boolean ready,
			boolean explained, @Nullable Amount amount) {

		public Step(String text, List<BlockPos> blocks, List<Integer> entities,
				@Nullable BlockPos arrow, @Nullable ResourceKey<Level> dimension, boolean ready,
				boolean explained) {
			this(text, blocks, entities, arrow, dimension, ready, explained, null);
		}

		public static Step say(String text) {
			return new Step(text, List.of(), List.of(), null, null, false, false);
		}

		public static Step blocks(String text, List<BlockPos> blocks) {
			// At most the first five positions are kept, so a longer list is cut to five and an
			// empty one stays empty.
			return new Step(text, blocks.subList(0, Math.min(5, blocks.size())), List.of(),
					null, null, false, false);
		}

		public static Step entities(String text, List<Integer> entities) {
			// At most the first five entity ids are kept, so a longer list is cut to five.
			return new Step(text, List.of(), entities.subList(0, Math.min(5, entities.size())),
					null, null, false, false);
		}

		public static Step arrow(String text, BlockPos to, ResourceKey<Level> dimension) {
			return new Step(text, List.of(), List.of(), to, dimension, false, false);
		}

		public Step withReady() {
			return new Step(text, blocks, entities, arrow, dimension, true, explained, amount);
		}

		public Step withText(String text) {
			return new Step(text, blocks, entities, arrow, dimension, ready, explained, amount);
		}

		/**
		 * Hang a quantity on this step and let it write its own words from the walk's count.
		 * Any earlier reason is dropped.
		 */
		public Step withAmount(@Nullable Amount amount) {
			// With a null amount the words lose only their reason; otherwise they are rewritten from the
			// unit count, and explained is cleared either way so a fresh reason may be added.
			return new Step(amount == null ? plain() : amount.text().apply(amount.units()),
					blocks, entities, arrow, dimension, ready, false, amount);
		}

		/** Add a reason to this step once; a step already explained is returned as it is. */
		public Step explain(String why) {
			if (explained){
				return this;
			}
			// The " → " separator is what plain() later searches for to strip the reason again.
			return new Step(text + " → " + why, blocks, entities, arrow, dimension, ready, true, amount);
		}

		/** Same words with the reason marked used, so it is not said a second time. */
		Step explainedCopy() {
			return new Step(text, blocks, entities, arrow, dimension, ready, true, amount);
		}

		/** Same words with the reason still owed. */
		public Step bare() {
			return explained
					? new Step(plain(), blocks, entities, arrow, dimension, ready, false, amount)
					: this;
		}

		/** The step exactly as it reads before anyone explains it. */
		public String plain() {
			// The last " → " is taken, so an arrow inside the step's own words survives when the
			// reason is removed; an unexplained step is returned whole.
			int why = explained ? text.lastIndexOf(" → ") : -1;
			return why >= 0 ? text.substring(0, why) : text;
		}
	}
}
