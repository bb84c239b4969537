// Stand-in for the host's command-line component: a registry of typed commands and the loop
// that reads them from an input stream.
package com.st.components.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Commands are registered with {@link #addCommand} and run by the loop of {@link #start}: a line
 * runs the registered command whose words begin it (the longest one), with the remaining words
 * as arguments; "..." quotes a word holding spaces. Built-ins: "help" and "exit".
 */
public final class CommandLineManager {

  private static final Map<String, Command> COMMANDS = new LinkedHashMap<>();

  private CommandLineManager() {
  }

  private static final class Command {
    final String[] words;
    final String help;
    final int argumentCount;
    final CommandLineListener listener;

    Command(String[] words, String help, int argumentCount, CommandLineListener listener) {
      this.words = words;
      this.help = help;
      this.argumentCount = argumentCount;
      this.listener = listener;
    }
  }

  /**
   * Registers a command; a command of the same words registered before is replaced.
   *
   * @param command the command words (spaces around and between them don't count)
   * @param help the help text
   * @param argumentCount the number of words expected after the command
   * @param listener what runs the command
   */
  public static void addCommand(String command, String help, int argumentCount, CommandLineListener listener) {
    String[] words = command.trim().split("\\s+");
    synchronized (COMMANDS) {
      COMMANDS.put(String.join(" ", words), new Command(words, help, argumentCount, listener));
    }
  }

  /**
   * Starts the command loop on a daemon thread. It ends on "exit" or at the end of the input.
   *
   * @param in where the lines are read
   * @param out where the results are printed
   * @return the started thread
   */
  public static Thread start(InputStream in, PrintStream out) {
    Thread thread = new Thread(() -> {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      try {
        String line;
        while (((line = reader.readLine()) != null) && runLine(line, out)) {
          out.flush();
        }
      } catch (IOException ex) {
        out.println("Command input closed: " + ex.getMessage());
      }
      out.flush();
    }, "CommandLineManager");
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  /** @return false when the line asks to end the loop */
  private static boolean runLine(String line, PrintStream out) {
    List<String> words = split(line);
    if (words.isEmpty()) {
      return true;
    }
    if (words.size() == 1 && words.get(0).equals("exit")) {
      out.println("Bye");
      return false;
    }
    Command found = null;
    synchronized (COMMANDS) {
      if (words.size() == 1 && words.get(0).equals("help")) {
        out.println("help : list the commands");
        out.println("exit : end the command loop");
        COMMANDS.values().forEach(c -> out.println(c.help));
        return true;
      }
      for (Command command : COMMANDS.values()) {
        if (command.words.length <= words.size()
            && Arrays.equals(command.words, words.subList(0, command.words.length).toArray())
            && ((found == null) || (command.words.length > found.words.length))) {
          found = command;
        }
      }
    }
    if (found == null) {
      out.println("Unknown command: " + line.trim() + " (type help)");
      return true;
    }
    String name = String.join(" ", found.words);
    String[] args = words.subList(found.words.length, words.size()).toArray(new String[0]);
    if (args.length != found.argumentCount) {
      out.println("Wrong argument count for " + name + ": " + args.length + " given, "
          + found.argumentCount + " expected. Usage: " + found.help);
      return true;
    }
    try {
      out.println(found.listener.onCommandEntered(args) ? "OK: " + name : "FAILED: " + name);
    } catch (Exception ex) {
      out.println("FAILED: " + name + " (" + ex + ")");
    }
    return true;
  }

  /** Splits a line into words at spaces; a "..." word keeps its spaces, without the quotes. */
  private static List<String> split(String line) {
    List<String> words = new ArrayList<>();
    StringBuilder word = null;
    boolean quoted = false;
    for (char c : line.toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
        if (word == null) {
          word = new StringBuilder();
        }
      } else if (Character.isWhitespace(c) && !quoted) {
        if (word != null) {
          words.add(word.toString());
          word = null;
        }
      } else {
        if (word == null) {
          word = new StringBuilder();
        }
        word.append(c);
      }
    }
    if (word != null) {
      words.add(word.toString());
    }
    return words;
  }
}
