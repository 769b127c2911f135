/*
 * Places a gamerule consent screen in front of method_57784 of class_7196 for a world directory.
 * If a join choice is already recorded for that world, the call goes ahead and the state is
 * cleared; otherwise the call is cancelled and GameruleWarningScreen is shown. On apply or skip,
 * the choice is stored as pending, the previous screen is restored, and method_57784 is called
 * again with a one-shot bypass flag so the second call passes through. Cancel clears the state and
 * returns to the previous screen without calling method_57784 again.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.screen.GameruleWarningScreen;
import com.ralrilio.gamerule.GameruleJoinDecisionState;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_7196;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_7196.class)
public abstract class IntegratedServerLoaderGameruleConsentMixin {
    @Shadow
    @Final
    private class_310 field_37914;

    /**
     * One-shot flag: set just before the repeat call and reset on its first read, so only that one
     * call skips the check.
     */
    @Unique
    private boolean ralrilio$bypassNextGameruleWarning;

    @Inject(method = "method_57784(Ljava/lang/String;Ljava/lang/Runnable;)V", at = @At("HEAD"), cancellable = true)
    private void ralrilio$confirmGameruleApplication(String worldDirectory, Runnable onCancel, CallbackInfo ci) {
        if (ralrilio$bypassNextGameruleWarning) {
            ralrilio$bypassNextGameruleWarning = false;
            return;
        }

        // The directory name is resolved through method_1586 and method_52238 before asking
        // whether a choice was already recorded.
        if (GameruleJoinDecisionState.hasRecordedChoice(field_37914.method_1586().method_52238(worldDirectory))) {
            GameruleJoinDecisionState.clear();
            return;
        }

        ci.cancel();
        // State is cleared before the screen opens, so any pending value comes from this screen's
        // callback.
        GameruleJoinDecisionState.clear();
        // Falls back to a new class_442 when no screen is open, so the callback always has a
        // screen to return to.
        class_437 previousScreen = field_37914.field_1755 != null
                ? field_37914.field_1755
                : new class_442();
        field_37914.method_1507(new GameruleWarningScreen(result -> {
            if (result == GameruleWarningScreen.Result.CANCEL) {
                GameruleJoinDecisionState.clear();
                field_37914.method_1507(previousScreen);
                return;
            }

            // Any result that is neither CANCEL nor APPLY maps to SKIP.
            GameruleJoinDecisionState.Choice choice = result == GameruleWarningScreen.Result.APPLY
                    ? GameruleJoinDecisionState.Choice.APPLY
                    : GameruleJoinDecisionState.Choice.SKIP;
            GameruleJoinDecisionState.setPending(choice);
            field_37914.method_1507(previousScreen);
            // The flag must be set before the repeat call, because that call enters this hook at
            // HEAD again; without it the warning screen would open once more.
            ralrilio$bypassNextGameruleWarning = true;
            ((class_7196) (Object) this).method_57784(worldDirectory, onCancel);
        }));
    }
}
