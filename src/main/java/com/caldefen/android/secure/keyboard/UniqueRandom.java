package com.caldefen.android.secure.keyboard;

import com.caldefen.crypto.Random;

import java.util.ArrayList;
import java.util.Collections;

class UniqueRandom {
    // This is a list of Integer numbers.
     ArrayList<Integer> temp = new ArrayList<Integer>();

     UniqueRandom(){
    }

     /**
      * Adds MIN to MAX inclusive; setData(0, 9) adds ten values.
      */
     public void setData(int MIN,int MAX){
        for(int j = MIN; j <= MAX;j++ ){
            temp.add(j);
        }
    }

     /**
      * Removes and returns one remaining value, so each value comes out at most once. Returns -1
      * once the list is empty.
      */
     public int random(){
        int randomNumber = -1;
          int Max;
        if (!temp.isEmpty()) {
            Collections.shuffle(temp);
            Max=temp.size()-1;
            randomNumber = (int) (Max * Random.randomDouble(0, 1));
            int num1=temp.get(randomNumber);
            temp.remove(randomNumber);
            return num1;
        }
        return randomNumber;
    }
}
