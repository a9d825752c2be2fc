import java.util.Random;

/**
 * The game's random numbers: nextInt() over the whole int range, nextInt(n) from 0 to n - 1.
 */
public final class RandomSource extends Random {
}
