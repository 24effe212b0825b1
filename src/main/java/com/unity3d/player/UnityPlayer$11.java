package com.unity3d.player;

final class UnityPlayer$11 extends UnityPlayer.d
{
  final UnityPlayer player;
  final boolean clear;
  final String text;
  final int state;

  UnityPlayer$11(UnityPlayer paramUnityPlayer, boolean paramBoolean, String paramString, int paramInt)
  {
    paramUnityPlayer.super((byte)0);
    player = paramUnityPlayer;
    clear = paramBoolean;
    text = paramString;
    state = paramInt;
  }

  @Override
  public final void a()
  {
    // When clear is set, text is ignored.
    if (clear)
    {
      UnityPlayer.access$7200(player);
    }
    else if (text != null)
    {
      player.nativeSetInputString(text);
    }
    // Runs after any text update, so native code sees the final string before the close notice.
    if (state == 1)
      player.nativeSoftInputClosed();
  }
}
