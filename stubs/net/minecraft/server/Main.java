// Stand-in for a Forge dedicated server: it runs the game's thread names idle, loads the mod (the mod ids
// marked loaded are its arguments, such as c2me), then runs the commands typed on standard input.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;
import java.util.Scanner;
import java.util.Timer;

import name.modid.ThreadPriorities;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModList;

public class Main {
    /**
     * Unlike the game's Main, this starts no server or world. The threads below only carry the
     * game's names.
     */
    public static void main(String[] args) {
        ModList.get().setLoaded(args);
        Thread.currentThread().setName("Server thread");
        List<String> names = List.of("Worker-Main-1", "IO-Worker-2", "Worker-Bootstrap-3", "c2me-sched", "C2ME worker #1");
        for (String name : names.subList(0, ModList.get().isLoaded("c2me") ? 5 : 3)) {
            new Timer(name, true); // an idle daemon thread
        }
        new ThreadPriorities();
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        CommandSourceStack console = new CommandSourceStack(message -> System.out.println(message.getString()));
        Scanner input = new Scanner(System.in);
        while (input.hasNextLine()) {
            try {
                dispatcher.execute(input.nextLine(), console);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
    }
}
