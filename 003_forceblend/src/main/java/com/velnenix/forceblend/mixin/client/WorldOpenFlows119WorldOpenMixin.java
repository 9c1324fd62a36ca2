package com.velnenix.forceblend.mixin.client;

import com.velnenix.forceblend.client.WorldOpenHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "net.minecraft.class_7196", remap = false)
abstract class WorldOpenFlows119WorldOpenMixin {
	/**
	 * remap is false, so the names are matched as written. The first String argument is returned
	 * unchanged, so the call only runs the handler first.
	 */
	@ModifyVariable(method = "method_41894", at = @At("HEAD"), argsOnly = true, ordinal = 0)
	private String forceblend$beforeWorldOpen(String levelId) {
		WorldOpenHandler.beforeWorldOpen(levelId);
		return levelId;
	}
}
