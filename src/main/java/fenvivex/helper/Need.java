package fenvivex.helper;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;

import org.jspecify.annotations.Nullable;

/**
 * An item that is needed, together with the potion it must carry for potion items; {@code potion} null means any.
 */
public record Need(Item item, @Nullable Identifier potion) {

    /** The item, with any potion. */
    public static Need of(Item item) {
        return new Need(item, null);
    }

    /** The item of this stack, with its potion for potion items. */
    public static Need of(ItemStack stack) {
        return new Need(stack.getItem(), potionOf(stack.getItem(), stack.get(DataComponents.POTION_CONTENTS)));
    }

    /** The item of this template, with its potion for potion items. */
    public static Need of(ItemStackTemplate template) {
        var item = template.item().value();
        return new Need(item, potionOf(item, template.get(DataComponents.POTION_CONTENTS)));
    }

    /** The item carrying the given potion. */
    public static Need potion(Item item, Holder<Potion> potion) {
        // A potion holder without a registry key gives a null potion, which means any potion
        // matches.
        return new Need(item, potion.unwrapKey().map(k -> k.identifier()).orElse(null));
    }

    /** Whether the item carries a potion: potions, splash and lingering potions, and tipped arrows. */
    public static boolean isPotionItem(Item item) {
        return item == Items.POTION
                || item == Items.SPLASH_POTION
                || item == Items.LINGERING_POTION
                || item == Items.TIPPED_ARROW;
    }

    private static @Nullable Identifier potionOf(Item item, @Nullable PotionContents contents) {
        // For non-potion items the potion is always null, even if the stack carries potion
        // contents. This lets such stacks compare equal to Need.of(item).
        if (!isPotionItem(item) || contents == null) return null;
        return contents.potion().flatMap(Holder::unwrapKey).map(k -> k.identifier()).orElse(null);
    }

    /** Whether the stack is this item and, if a potion is set, carries that potion. */
    public boolean matches(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() == item
                && (potion == null || potion.equals(potionOf(stack.getItem(), stack.get(DataComponents.POTION_CONTENTS))));
    }

    /** A single stack of the item, with the potion set if there is one. */
    public ItemStack stack() {
        var stack = new ItemStack(item);
        if (potion != null)
            BuiltInRegistries.POTION.get(potion).ifPresent(p -> stack.set(DataComponents.POTION_CONTENTS, new PotionContents(p)));
        return stack;
    }

    /** The game's display name for this item. */
    public String name() {
        return stack().getHoverName().getString();
    }

    /** The game's display name for this item, as a chat component. */
    public Component component() {
        return stack().getHoverName();
    }
}
