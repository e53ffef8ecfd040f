// Stand-in for Brigadier's Command, which only the game's repository serves.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

public interface Command<S> {
    int SINGLE_SUCCESS = 1;

    /**
     * Unlike Brigadier, run here declares no CommandSyntaxException.
     */
    int run(CommandContext<S> context);
}
