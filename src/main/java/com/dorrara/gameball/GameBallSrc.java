package com.dorrara.gameball;

import android.os.Bundle;
import java.util.ArrayList;

public class GameBallSrc {
	public GameBallSrc(ArrayList<Integer> imgIds, ArrayList<Integer> btnIds, Bundle info) {}
}
