/*
 * Starts the emulator and follows the boot by gameState: 4, then the question at 3 answered No
 * with SOFT_RIGHT, then the title at 5 with sound off. One pixel of the prompt is then sampled to
 * see it blink.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The start as a player sees it: splash, loading bar, the sound question, the title screen.
 */
public class StartTest
{
	@Test
	public void splashLoadingSoundQuestionThenBlinkingTitle() throws Exception
	{
		GameHarness.start();
		GameHarness.waitFor(() -> GameHarness.getInt("gameState") == 4, 10000);
		GameHarness.waitFor(() -> GameHarness.getInt("gameState") == 3, 10000);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitFor(() -> GameHarness.getInt("gameState") == 5, 5000);
		assertFalse((Boolean) GameHarness.get("soundEnabled"));
		// The prompt's strip is red for the first half of each second, then restored.
		GameHarness.waitFor(() -> promptShown(), 3000);
		GameHarness.waitFor(() -> !promptShown(), 3000);
	}

	private static boolean promptShown()
	{
		return (GameHarness.screen().getRGB(48, 42) & 0xFFFFFF) == 0xFF0000;
	}
}
