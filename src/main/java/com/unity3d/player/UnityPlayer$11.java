/*
 * Holds a pending text-input update for a player; running it either clears or sets the native
 * input string, then reports the soft input closed when state is 1.
 */
package com.unity3d.player;

final class UnityPlayer$11 extends UnityPlayer.d
{
  final UnityPlayer player;
  final boolean clear;
  final String text;
  final int state;

  UnityPlayer$11(UnityPlayer player, boolean clear, String text, int state)
  {
    player.super((byte)0);
    this.player = player;
    this.clear = clear;
    this.text = text;
    this.state = state;
  }

  @Override
  public final void a()
  {
    // A set clear flag wins, so text is ignored.
    if (clear)
    {
      UnityPlayer.access$7200(player);
    }
    else if (text != null)
    {
      player.nativeSetInputString(text);
    }
    // Checked after either branch.
    if (state == 1)
      player.nativeSoftInputClosed();
  }
}
