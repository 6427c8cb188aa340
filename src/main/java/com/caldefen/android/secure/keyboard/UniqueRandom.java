/*
 * Hands out integers from a pool that setData fills, removing each drawn value from the pool;
 * random returns -1 once the pool is empty.
 */
package com.caldefen.android.secure.keyboard;

import com.caldefen.crypto.Random;

import java.util.ArrayList;
import java.util.Collections;

class UniqueRandom {
    // This is a list of Integer numbers.
     ArrayList<Integer> values = new ArrayList<Integer>();

     UniqueRandom(){
    }

     /**
      * Adds min to max inclusive; setData(0, 9) adds ten values.
      */
     public void setData(int min,int max){
        for(int j = min; j <= max;j++ ){
            values.add(j);
        }
    }

     public int random(){
        int randomNumber = -1;
          int maxIndex;
        if (!values.isEmpty()) {
            Collections.shuffle(values);
            maxIndex=values.size()-1;
            // With ten values maxIndex is 9, so a draw of 0.5 gives index 4 once the product is
            // truncated toward zero.
            randomNumber = (int) (maxIndex * Random.randomDouble(0, 1));
            int value=values.get(randomNumber);
            values.remove(randomNumber);
            return value;
        }
        return randomNumber;
    }
}
