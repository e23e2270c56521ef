// Stand-in for Minecraft's ContextKeySet: the parameters a context needs and the ones it may have.
package net.minecraft.util.context;

import java.util.HashSet;
import java.util.Set;

public record ContextKeySet(Set<ContextKey<?>> required, Set<ContextKey<?>> allowed) {
	public static ContextKeySet of(Set<ContextKey<?>> required, Set<ContextKey<?>> optional) {
		Set<ContextKey<?>> allowed = new HashSet<>(required);
		allowed.addAll(optional);
		return new ContextKeySet(Set.copyOf(required), Set.copyOf(allowed));
	}
}
