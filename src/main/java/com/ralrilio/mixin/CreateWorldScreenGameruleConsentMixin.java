/*
 * Puts a GameruleWarningScreen in front of method_2736 on class_525. The first call is cancelled,
 * and the screen's result decides what happens next. CANCEL clears GameruleJoinDecisionState and
 * reopens the class_525 screen. Any other result records APPLY or SKIP as pending, reopens that
 * screen, sets a one-shot bypass flag and calls method_2736 again through the invoker, so the
 * original runs that time. When method_41847 returns false, the pending choice is cleared.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.screen.GameruleWarningScreen;
import com.ralrilio.gamerule.GameruleJoinDecisionState;

import net.minecraft.class_310;
import net.minecraft.class_5219;
import net.minecraft.class_525;
import net.minecraft.class_7659;
import net.minecraft.class_7780;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_525.class)
public abstract class CreateWorldScreenGameruleConsentMixin {
    @Invoker("method_2736")
    protected abstract void ralrilio$invokeCreateLevel();

    /**
     * Set just before the re-invocation and cleared on its first use, so only that one call skips
     * the warning.
     */
    @Unique
    private boolean ralrilio$bypassNextGameruleWarning;

    @Inject(method = "method_2736", at = @At("HEAD"), cancellable = true)
    private void ralrilio$confirmGameruleApplication(CallbackInfo ci) {
        if (ralrilio$bypassNextGameruleWarning) {
            ralrilio$bypassNextGameruleWarning = false;
            return;
        }

        ci.cancel();

        // Cleared before asking, so a choice left pending from an earlier attempt cannot reach
        // this one.
        GameruleJoinDecisionState.clear();
        class_525 screen = (class_525) (Object) this;
        class_310 client = class_310.method_1551();
        client.method_1507(new GameruleWarningScreen(result -> {
            if (result == GameruleWarningScreen.Result.CANCEL) {
                GameruleJoinDecisionState.clear();
                client.method_1507(screen);
                return;
            }

            // Every non-CANCEL result other than APPLY maps to SKIP.
            GameruleJoinDecisionState.Choice choice =
                    result == GameruleWarningScreen.Result.APPLY
                            ? GameruleJoinDecisionState.Choice.APPLY
                            : GameruleJoinDecisionState.Choice.SKIP;
            GameruleJoinDecisionState.setPending(choice);
            client.method_1507(screen);
            // Must be set after the screen change and right before the invoker call that consumes
            // it. Otherwise that call would be cancelled and show the warning again.
            ralrilio$bypassNextGameruleWarning = true;
            ralrilio$invokeCreateLevel();
        }));
    }

    @Inject(method = "method_41847", at = @At("RETURN"))
    private void ralrilio$clearChoiceAfterFailedStart(
        class_7780<class_7659> registries,
        class_5219 saveProperties,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // A false result clears the pending choice, so it does not carry over to a later world.
        if (!cir.getReturnValue()) {
            GameruleJoinDecisionState.clear();
        }
    }
}
