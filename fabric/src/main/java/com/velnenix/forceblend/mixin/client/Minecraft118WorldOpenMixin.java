/*
 * Lets WorldOpenHandler.beforeWorldOpen decide, from the first String argument, whether
 * method_29606 of class_310 proceeds, with remap off so these names are used as written. One head
 * handler records the verdict in a per-instance flag; the other, ranked after it by the order
 * values 900 and 1100, reads the flag and cancels the call when it is false.
 */
package com.velnenix.forceblend.mixin.client;

import com.velnenix.forceblend.client.WorldOpenHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = {"net.minecraft.class_310"}, remap = false)
abstract class Minecraft118WorldOpenMixin {
    @Unique
    private boolean forceblend$continueWorldOpen = true;

    @ModifyVariable(
            method = {"method_29606"},
            at = @At(value = "HEAD"),
            argsOnly = true,
            ordinal = 0,
            order = 900
    )
    private String forceblend$beforeWorldOpen(String levelId) {
        // The argument is only read here, then returned unchanged.
        this.forceblend$continueWorldOpen =
                WorldOpenHandler.beforeWorldOpen(levelId);
        return levelId;
    }

    @Inject(
            method = {"method_29606"},
            at = @At(value = "HEAD"),
            cancellable = true,
            order = 1100
    )
    private void forceblend$cancelWorldOpen(CallbackInfo callback) {
        boolean continueWorldOpen = this.forceblend$continueWorldOpen;
        // The flag goes back to true before acting, so a refusal affects only this call, and a
        // call where the first handler did not run still proceeds.
        this.forceblend$continueWorldOpen = true;
        if (!continueWorldOpen) {
            callback.cancel();
        }
    }
}
