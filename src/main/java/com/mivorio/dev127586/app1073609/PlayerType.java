package com.mivorio.dev127586.app1073609;

/** How the screens play their tracks. */
public enum PlayerType {
	STREAM
}
