// Stand-in for Minecraft's FoodProperties component: the item is food.
package net.minecraft.world.food;

public record FoodProperties() {}
