import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Hashtable;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
  /* the table is kept in ascending order, so the lowest entry drops out */
  private final boolean addHighScore(String $name, int $score)
  {
    // Walks up from the lowest entry, moving each beaten entry one slot down, and stores the score
    // just below the first entry it does not beat. The old lowest entry is overwritten. For
    // example, [10,20,30,40,50,60] with 35 becomes [20,30,35,40,50,60]. A score equal to an entry
    // ranks below it. The result is always false.
    for (int i = 0; i < 6; i++)
    {
      if ($score > highScoreValues[i])
      {
        // The score beats the top entry too: the top moves down one slot and the new score takes
        // slot 5.
        if (i == 5)
        {
          highScoreNames[i - 1] = highScoreNames[i];
          highScoreValues[i - 1] = highScoreValues[i];

          highScoreNames[i] = $name;
          highScoreValues[i] = $score;
        }
        else if (i != 0)
        {
          highScoreNames[i - 1] = highScoreNames[i];
          highScoreValues[i - 1] = highScoreValues[i];
        }
      }
      else if (i != 0)
      {
        highScoreNames[i - 1] = $name;
        highScoreValues[i - 1] = $score;

        return false;
      }
    }

    return false;
  }


  private final boolean qualifiesForHighScore(int $score)
  {
    boolean $highScore = false;

    // Because the table is ascending, this holds exactly when the score is above the lowest entry.
    // A tie does not qualify.
    for (int i = 0; i < 6; i++)
    {
      if ($score > highScoreValues[i])
      {
        $highScore = true;
        break;
      }
    }

    return $highScore;
  }


  private final void showHighScores()
  {
    String[] $highScores = null;
    $highScores = new String[12];

    // Entry i goes to slot 10 - 2i, so the best score (index 5) lands in slot 0 and the lowest in
    // slot 10.
    for (int i = 0; i < 6; i++)
    {
      String $score = "";
      // Name and score are padded to 20 characters together. For example, "ABC" and 1500 take 7,
      // leaving 13 spaces. Longer entries get no padding.
      int $remaining = 20 - (highScoreNames[i] + highScoreValues[i]).length();

      for (int j = 0; j < $remaining; j++)
      {
        $score += " ";
      }

      /* best score first, each entry followed by a blank line */
      $highScores[$highScores.length - (2 * i) - 2] = highScoreNames[i] + $score + highScoreValues[i];
      $highScores[$highScores.length - (2 * i) - 1] = " ";
    }

    showMessage("HIGH SCORES", $highScores, null);
  }


  private final void updateNameEntry(int $delta)
  {
    AffineTrans       $at = new AffineTrans();

    /* initialise the matrices */
    $at.setIdentity();

    /* update the view */
    $at.m03 = cameraPosition2.getX() - 30;
    $at.m13 = cameraPosition2.getY() + 0;
    $at.m23 = cameraPosition2.getZ() + 1500;
    cameraTransform.setIdentity();
    cameraTransform.mul($at);

    /* calculate the text position */
    updateTimer($delta);

    // Revealing stops after the footer line.
    if (isStateWarning() && currentLine <= pageCount + linesPerPage + 1)
    {
      // bulletCount gathers milliseconds, and every 15 ms reveals one more character of the
      // current line. The remainder is dropped on reset, so 40 ms gives 2 characters and 10 ms
      // carries over.
      bulletCount = bulletCount + $delta;

      if (bulletCount > 15)
      {
        ammoCount = ammoCount + bulletCount / 15;
        bulletCount = 0;

        // Line 0 is levelName, line pageCount + linesPerPage + 1 is footer, and the lines between
        // read bodyPages[currentLine - 1]. ammoCount holds the revealed count and carries the
        // excess into the next line.
        if (currentLine == 0)
        {
          if (ammoCount > levelName.length())
          {
            ammoCount = ammoCount - levelName.length();
            currentLine++;
          }
        }
        else if (currentLine == pageCount + linesPerPage + 1)
        {
          if (ammoCount > footer.length())
          {
            ammoCount -= footer.length();
            currentLine++;
          }
        }
        else
        {
          if (ammoCount > bodyPages[currentLine - 1].length())
          {
            ammoCount -= bodyPages[currentLine - 1].length();
            currentLine++;
          }
        }
      }
    }

    demoTimer +=$delta;

    // demoTimer cycles through 0..400 ms.
    if (demoTimer > 400)
    {
      demoTimer = 0;
    }

    /* check for direct input */
    if (dpadDirection == 3)
    {
      charIndex--;

      if (charIndex == -1)
      {
        // The alphabet has 38 characters, so stepping left from 0 wraps to 37.
        charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789. ".length() - 1;
      }

      // Keys are cleared after each step so that one press moves exactly one character.
      clearKeys();

      return;
    }

    if (dpadDirection == 4)
    {
      charIndex++;

      if (charIndex == "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789. ".length())
      {
        charIndex = 0;
      }

      clearKeys();

      return;
    }

    // ammo2 is the number of characters entered so far, and deleting trims message to match.
    if (actionKey == 8)
    {
      /* remove character */
      if (ammo2 > 0)
      {
        ammo2--;
        message = message.substring(0, ammo2);
      }

      clearKeys();

      return;
    }

    if (actionKey == 7 || actionKey == 10)
    {
      /* insert character */
      if (ammo2 < 2)
      {
        // The first two presses only extend message. The third completes three initials and
        // commits them below.
        message = message.substring(0, ammo2) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789. ".charAt(charIndex);
        ammo2++;
      }
      else
      {
        // A RecordStoreException is ignored. Lines after the throwing call are skipped, so
        // screenId, ammo2, charIndex and message keep their values while the in-memory table may
        // already hold the new entry.
        try
        {
          /* insert character */
          message = message.substring(0, ammo2) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789. ".charAt(charIndex);

          /* add high score if applicable */
          addHighScore(message, highScore + score2);

          /* save the results */
          saveHighScores();

          /* show them */
          showHighScores();

          screenId = 12;

          /* reset front end */
          ammo2 = 0;
          charIndex = 0;
          message = "";
        }
        catch (RecordStoreException $rse) { }
      }

      clearKeys();
    }
  }


  private final boolean isInGameState()
  {
    // Campaign levels 1 and 6 count as outside play.
    if (campaignLevel == 1 || campaignLevel == 6)
    {
      return false;
    }

    return true;
  }


  private final boolean isCurrentSelection()
  {
    // True only when focusedItem is nonzero and equals comboCount2, and campaignLevel is neither 1
    // nor 6.
    if (focusedItem == 0 || focusedItem != comboCount2 || campaignLevel == 1 || campaignLevel == 6)
    {
      return false;
    }
    return true;
  }


  private final boolean isSpecialScreen()
  {
    // True on screens 18 to 22, and on screen 9 when delayB holds one of those values.
    if (screenId == 18 || screenId == 19 || screenId == 20 || screenId == 21 || screenId == 22 || (screenId == 9 && (delayB == 18 || delayB == 19 || delayB == 20 || delayB == 21 || delayB == 22)))
    {
      return true;
    }

    return false;
  }


  private final void slideMenuPanel(int $delta)
  {
    // The banner slides in on screen 7 while the dial is settled and the state is neither waiting
    // nor done, on screen 9 when settled, on screens 8, 17 and 23, and on screen -1 once bonus is
    // nonzero. Otherwise it slides back out.
    if (((currentState == activeSubState) && (screenId == 7) && !isStateWaiting() && !isStateDone()) ||
        ((currentState == activeSubState) && (screenId == 9)) ||
        (screenId == 8) ||
        (screenId == 17) ||
        (screenId == 23) ||
        (screenId == -1 && bonus != 0))
    {
      /* slide the banner in */
      bannerY -= 50 * $delta / 1000;

      // The banner moves 50 px per second. With integer division a frame under 20 ms moves nothing
      // and 40 ms moves 2. Its position is clamped between fully shown (220 minus the image
      // height) and hidden (220).
      if (bannerY < 220 - bannerImage.getHeight())
      {
        bannerY = 220 - bannerImage.getHeight();
      }
    }
    else
    {
      /* slide the banner out */
      if (bannerY < 220)
      {
        bannerY += 50 * $delta / 1000;

        if (bannerY > 220)
        {
          bannerY = 220;
        }
      }
    }
  }


  private final void animateMenuRotation(int $delta)
  {
    AffineTrans       $at;
    String[]          $menuData = null;

    /* select the correct menu item list */
    switch (currentState)
    {
      case 3:          $menuData = mainMenuItems; break;
      case 4:          $menuData = optionItemsOn; break;
      case 5:
      case 6:
      case 11:         $menuData = yesNoItems; break;
      case 10:         $menuData = pauseItems; break;
      default:         break;
    }

    if (phaseCount != displayedItem)
    {
      // bossKillCount is the spin speed in angle units per second, set to +2048 or -2048 by left
      // and right. A 60 ms frame moves the dial 2048 * 60 / 1000 = 122.
      actionTimer += bossKillCount * $delta / 1000;

      // Keeps the dial angle within 0..4095.
      if (actionTimer >= 4096)
      {
        actionTimer -= 4096;
      }
      else if (actionTimer < 0)
      {
        actionTimer = 4096 + actionTimer;
      }

      // Target angle for item phaseCount on a dial of 4096 units per turn. With six items each
      // step is 4096 / 6 = 682, so item 2 sits at 682 * 4 = 2728. Item 0 gives 4096, which is
      // folded to 0 below.
      int               $max = (4096 / $menuData.length) * ($menuData.length - phaseCount);

      if ($max >= 4096)
      {
        $max = 0;
      }


      if (bossKillCount > 0)
      {
        // Going from item 1 to item 0 with positive speed means crossing 4096 and wrapping. So the
        // snap happens once the angle lands in the first slot, between 0 and 4096 / n, instead of
        // by comparing with $max = 0.
        if (displayedItem == 1 && phaseCount == 0)
        {
          if (actionTimer > 0 && actionTimer < 4096 / $menuData.length)
          {
            displayedItem = phaseCount;
            actionTimer = $max;
          }
        }
        else if (screenId == 9 && currentState == 4 && displayedItem == 2)
        {
          // On screen 9 the options dial skips item 1, so leaving item 2 with positive speed also
          // lands on item 0 and needs the same wrap test.
          if (actionTimer > 0 && actionTimer < 4096 / $menuData.length)
          {
            displayedItem = phaseCount;
            actionTimer = $max;
          }
        }
        else
        {
          // In every other case the item is reached once the angle passes $max in the direction of
          // travel, and the angle then snaps exactly onto it.
          if (actionTimer > $max)
          {
            displayedItem = phaseCount;
            actionTimer = $max;
          }
        }
      }
      else
      {
        // With negative speed, going from the last item to item 0 passes below 0 and wraps to just
        // under 4096. The snap waits until the angle is inside the top slot.
        if (displayedItem == $menuData.length - 1 && phaseCount == 0)
        {
          if (actionTimer < 4096 && actionTimer > (4096 / $menuData.length) * ($menuData.length - 1))
          {
            displayedItem = phaseCount;
            actionTimer = $max;
          }
        }
        else
        {
          if (actionTimer < $max)
          {
            displayedItem = phaseCount;
            actionTimer = $max;
          }
        }
      }
    }

    if (activeSubState != currentState)
    {
      if (jumpTimer >= 0)
      {
        /* rotate out */
        jumpTimer += 4096 * $delta / 1000;

        // The old figure is edge-on at a quarter turn (1024), so it is swapped there and the new
        // one comes in from -1024. Each half takes 1024 * 1000 / 4096 = 250 ms.
        if (jumpTimer > (4096 / 4))
        {
          // The figure must match the menu chosen for activeSubState. States outside this list
          // keep the current figure.
          switch (activeSubState)
          {
            case 3:        activeFigure = mainMenuFigure; break;
            case 4:        activeFigure = optionsMenuFigure; break;
            case 5:
            case 6:
            case 11:       activeFigure = confirmMenuFigure; break;
            case 10:       activeFigure = pauseMenuFigure; break;
            default:       break;
          }

          jumpTimer = -(4096 / 4);
        }
      }
      else
      {
        /* rotate in */
        jumpTimer += 4096 * $delta / 1000;

        // currentState follows activeSubState only once the new figure faces front. Until then
        // handleMenuInput still reads the old menu's state and ignores left, right and most
        // selections.
        if (jumpTimer > 0)
        {
          /* set the sub state */
          currentState = activeSubState;
          jumpTimer = 0;
        }
      }
    }

    /* scroll down / up */
    slideMenuPanel($delta);

    /* perform other animations */
    $at = new AffineTrans();
    $at.setIdentity();

    /* initialise the matrices */
    menuTransform.setIdentity();

    /* perform changes in reverse order */
    $at.setRotation(new Vector3D(0, 4096, 0), jumpTimer);
    menuTransform.setRotation(new Vector3D(0, 0, 4096), actionTimer);
    $at.mul(menuTransform);
    menuTransform.setIdentity();
    menuTransform.m03 = cameraPosition2.getX();
    menuTransform.m13 = cameraPosition2.getY();
    menuTransform.m23 = 4096;
    menuTransform.mul($at);
  }


  private final void handleMenuInput(int $delta)
  {
    switch (currentState)
    {
      case 3:
      {
        // Left and right are taken only when the dial rests on its target, no flip is running, and
        // dpadHold is neither 5 nor 6. A lower item gets positive speed because its target angle
        // is larger.
        if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 3 && dpadHold != 5 && dpadHold != 6)
        {
          bossKillCount = 2048;

          phaseCount--;

          if (phaseCount < 0)
          {
            phaseCount = mainMenuItems.length - 1;
          }
        }
        else if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 4 && dpadHold != 5 && dpadHold != 6)
        {
          bossKillCount = -2048;

          phaseCount++;

          if (phaseCount > mainMenuItems.length - 1)
          {
            phaseCount = 0;
          }
        }
        else
        {
          if (displayedItem == phaseCount && activeSubState == currentState && (actionKey == 7 || actionKey == 10))
          {
            // Case labels are indices into mainMenuItems, so reordering that array changes what
            // each entry does.
            switch (displayedItem)
            {
              case 0:
                /* load settings */
                loadSettings();

                counter = 0;
                screenId = 8;
                break;

              case 1:
                /* options */
                activeSubState = 4;

                displayedItem = 0;
                phaseCount = 0;
                actionTimer = 0;
                break;

              case 2:
                /* quit */
                activeSubState = 6;

                displayedItem = 0;
                phaseCount = 0;
                actionTimer = 0;
                break;

              case 3:
                /* help */
                showTimedMessage("HELP", "THE YEAR IS 2103 AND THE EARTH FEDERATION IS UNDER ATTACK FROM THE WOLFMARL HORDES; A RACE OF RUTHLESS ALIENS BENT ON GALACTIC CONQUEST.  ONLY ONE MAN CAN SAVE THE DAY: MAJOR CARNAGE!  THE MENU SYSTEM CAN BE NAVIGATED USING THE PHONE\u2019S JOYSTICK/D-PAD BY PRESSING LEFT OR RIGHT TO ROTATE THE DIAL.  OPTIONS ARE SELECTED BY DEPRESSING THE JOYSTICK/D-PAD OR BY CHOOSING THE RELEVANT OPTION WITH THE PHONE\u2019S SELECTION BUTTONS.  YOU CAN ALSO USE 4 AND 6 TO MOVE THE MENU LEFT AND RIGHT, PRESSING 5 TO MAKE YOUR SELECTION.  USE THE JOYSTICK/D-PAD TO MOVE THE MAJOR AROUND THE SCREEN.  PRESS THE JOYSTICK/D-PAD TO FIRE HIS WEAPON.   ALTERNATIVELY, PRESS 1, 2, 3, 4, 6, 7, 8 AND 9 TO MOVE THE MAJOR AROUND IN THE RELEVANT DIRECTION. PRESSING 5 FIRES THE MAJOR\u2019S WEAPON.\nTIPS: USING BOTH HANDS, YOU CAN ALSO USE THE JOYSTICK/D-PAD TO MOVE THE MAJOR AROUND THE SCREEN AND PRESS NUMBER 5 ON THE KEYPAD TO FIRE.\nTIPS: SHOOTING ENEMIES WILL BE REWARDED WITH POINTS AND THEY MAY ALSO DROP IMPORTANT PICKUPS.\nTIPS: FLYING THROUGH THE GOLD RINGS FOUND IN EACH LEVEL IS REWARDED BY EXTRA POINTS AND WILL ALSO GIVE YOU A SPEED BOOST.  IF YOU PASS THROUGH ALL GOLD RINGS WITHIN THE LEVEL YOU WILL GAIN ACCESS TO A HIDDEN BONUS ROUND, AN EXCELLENT OPPORTUNITY TO EARN MORE POINTS.\nTIPS: EACH BOSS YOU FACE THROUGHOUT THE GAME HAS SPECIFIC ATTACK METHODS, LEARNING THESE IS THE KEY TO DEFEATING THEM.", null);

                // Setting both states together means no flip animation runs. States 7, 8 and 9
                // return to the main menu (3) once isStateActive holds.
                currentState = 8;
                activeSubState = 8;
                break;

              case 4:
                /* high scores */
                showHighScores();

                resetTimer();
                currentState = 7;
                activeSubState = 7;
                break;

              case 5:
                /* about */
                showTimedMessage("ABOUT", "WWW.STARLINGGAMES.EXAMPLE, TRADING NAME OF HARBOUR LANE MEDIA PLC. ALL RIGHTS RESERVED. MAJOR CARNAGE 3D IS PROVIDED UNDER LICENSE BY NORTHGATE SOFTWORKS INC. ALL RIGHTS RESERVED. MAJOR CARNAGE 3D WAS DEVELOPED BY NORTHGATE SOFTWORKS INC \u00a9 2005. ALL RIGHTS RESERVED.\nFOR SUPPORT PLEASE CONTACT CONTACT@STARLINGGAMES.EXAMPLE \nVERSION " + appVersion, null);

                currentState = 9;
                activeSubState = 9;
                break;
            }
          }
          else if (displayedItem == phaseCount && (actionKey == 8 || actionKey == 11))
          {
            /* back */
            handleInput();
          }
        }

        break;
      }

      case 4:
      {
        if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 3 && dpadHold != 5 && dpadHold != 6)
        {
          phaseCount--;

          bossKillCount = 2048;

          // On screen 9 the RESET GAME entry is stepped over in both directions.
          if (screenId == 9 && phaseCount == 1)
          {
            phaseCount--;
          }

          if (phaseCount < 0)
          {
            phaseCount = optionItemsOn.length - 1;
          }
        }
        else if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 4 && dpadHold != 5 && dpadHold != 6)
        {
          phaseCount++;

          bossKillCount = -2048;

          if (screenId == 9 && phaseCount == 1)
          {
            phaseCount++;
          }

          if (phaseCount > optionItemsOn.length - 1)
          {
            phaseCount = 0;
          }
        }
        else
        {
          if (displayedItem == phaseCount && (actionKey == 7 || actionKey == 10))
          {
            switch (displayedItem)
            {
              case 0:
                /* rumble on / off */
                rumbleEnabled = !rumbleEnabled;
                saveSettings();
                break;

              case 1:
                /* reset */
                activeSubState = 5;

                displayedItem = 0;
                phaseCount = 0;
                actionTimer = 0;
                break;

              case 2:
                /* back */
                handleInput();
                break;

              case 3:
                /* music on / off */
                musicEnabled = !musicEnabled;

                if (musicEnabled == false)
                {
                  stopAllMusic();
                }
                else
                {
                  if (screenId == 9)
                  {
                    // Screen 9 uses track 1, and every other screen uses track 0.
                    playMusic(1);
                  }
                  else
                  {
                    playMusic(0);
                  }
                }

                saveSettings();
                break;
            }
          }
          else if (displayedItem == phaseCount && (actionKey == 8 || actionKey == 11))
          {
            /* back */
            handleInput();
          }
        }

        break;
      }

      case 5:
      {
        if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 3 && dpadHold != 5 && dpadHold != 6)
        {
          phaseCount--;

          bossKillCount = 2048;

          if (phaseCount < 0)
          {
            phaseCount = yesNoItems.length - 1;
          }
        }
        else if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 4 && dpadHold != 5 && dpadHold != 6)
        {
          phaseCount++;

          bossKillCount = -2048;

          if (phaseCount > yesNoItems.length - 1)
          {
            phaseCount = 0;
          }
        }
        else
        {
          if (displayedItem == phaseCount && (actionKey == 7 || actionKey == 10))
          {
            switch (displayedItem)
            {
              case 0:
                /* no */
                handleInput();
                break;

              case 1:
                /* yes */
                campaignLevel = 1;
                comboCount3 = 3;
                paused = false;
                highScore = 0;

                saveSettings();

                handleInput();
                break;
            }
          }
          else if (displayedItem == phaseCount && (actionKey == 8 || actionKey == 11))
          {
            /* no */
            handleInput();
          }
        }

        break;
      }

      case 6:
      {
        if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 3 && dpadHold != 5 && dpadHold != 6)
        {
          phaseCount--;

          bossKillCount = 2048;

          if (phaseCount < 0)
          {
            phaseCount = yesNoItems.length - 1;
          }
        }
        else if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 4 && dpadHold != 5 && dpadHold != 6)
        {
          phaseCount++;

          bossKillCount = -2048;

          if (phaseCount > yesNoItems.length - 1)
          {
            phaseCount = 0;
          }
        }
        else
        {
          if (displayedItem == phaseCount && (actionKey == 7 || actionKey == 10))
          {
            switch (displayedItem)
            {
              case 0:
                /* no */
                handleInput();
                break;

              case 1:
                /* main menu */
                if (screenId == 9)
                {
                  screenId = -1;

                  resetSpecialEffect();
                  resetBullets();
                  resetHero();
                  resetPickups();
                  resetSpaceHoops();
                  resetLasers();
                  resetMissiles();
                  resetHudStatus();
                  clearStage();
                  resetHudLayout();
                  resetCounter();

                  bonusActive = false;

                  stopAllMusic();
                }
                else
                {
                  screenId = 26;

                  exitCounter = 0;
                }

                break;
            }
          }
          else if (displayedItem == phaseCount && (actionKey == 8 || actionKey == 11))
          {
            /* no */
            handleInput();
          }
        }

        break;
      }

      case 7:
      {
        if (isStateWarning())
        {
          if (actionKey == 7 || actionKey == 10)
          {
            resetState();
          }
        }
        else if (isStateActive())
        {
          currentState = 3;
          activeSubState = 3;
        }
      }
      break;

      case 8:
      {
        if (isStateActive())
        {
          currentState = 3;
          activeSubState = 3;
        }
      }
      break;

      case 9:
      {
        if (isStateActive())
        {
          currentState = 3;
          activeSubState = 3;
        }
      }
      break;

      case 10:
      {
        if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 3 && dpadHold != 5 && dpadHold != 6)
        {
          bossKillCount = 2048;

          phaseCount--;

          if (phaseCount < 0)
          {
            phaseCount = pauseItems.length - 1;
          }
        }
        else if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 4 && dpadHold != 5 && dpadHold != 6)
        {
          bossKillCount = -2048;

          phaseCount++;

          if (phaseCount > pauseItems.length - 1)
          {
            phaseCount = 0;
          }
        }
        else
        {
          if (displayedItem == phaseCount && activeSubState == currentState && (actionKey == 7 || actionKey == 10))
          {
            switch (displayedItem)
            {
              case 0:
                /* resume */
                handleInput();
                break;

              case 1:
                /* quit */
                activeSubState = 6;

                displayedItem = 0;
                phaseCount = 0;
                actionTimer = 0;
                break;

              case 2:
                /* options */
                activeSubState = 4;

                displayedItem = 0;
                phaseCount = 0;
                actionTimer = 0;
                break;
            }
          }
          else if (displayedItem == phaseCount && (actionKey == 8 || actionKey == 11))
          {
            /* resume */
            handleInput();
          }
        }

        break;
      }

      case 11:
      {
        if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 3 && dpadHold != 5 && dpadHold != 6)
        {
          phaseCount--;

          bossKillCount = 2048;

          if (phaseCount < 0)
          {
            phaseCount = yesNoItems.length - 1;
          }
        }
        else if (displayedItem == phaseCount && activeSubState == currentState && dpadDirection == 4 && dpadHold != 5 && dpadHold != 6)
        {
          phaseCount++;

          bossKillCount = -2048;

          if (phaseCount > yesNoItems.length - 1)
          {
            phaseCount = 0;
          }
        }
        else
        {
          if (displayedItem == phaseCount && (actionKey == 7 || actionKey == 10))
          {
            switch (displayedItem)
            {
              case 0:
                /* no: enter a high score or start over */
                if (qualifiesForHighScore(highScore + score2))
                {
                  screenId = 11;
                  showTextMessage("HIGH SCORE", "ENTER INITIALS USING THE JOYSTICK/D-PAD.", null);
                  resetTimer();
                  break;
                }

                screenId = -1;
                comboCount3 = 3;
                continuesLeft = 1;
                bonusActive = false;

                // paused selects the campaign level to restart from: 2 if set, 1 otherwise.
                if (paused)
                {
                  campaignLevel = 2;
                }
                else
                {
                  campaignLevel = 1;
                }

                highScore = 0;

                saveSettings();

                resetSpecialEffect();
                resetBullets();
                resetHero();
                resetPickups();
                resetSpaceHoops();
                resetLasers();
                resetMissiles();
                resetHudStatus();
                clearStage();
                resetProgress();
                resetLevel();
                resetHudLayout();
                break;

              case 1:
                /* yes: continue */
                highScore += score2;
                continuesLeft--;
                counter = 0;
                screenId = 8;
                comboCount3 = 3;
                bonusActive = false;

                saveSettings();

                resetPickups();
                resetSpaceHoops();
                resetLasers();
                resetMissiles();
                resetHudStatus();
                resetHero();
                clearStage();
                clearKeys();
                resetCounter();
                resetCheckpoint();
                resetLevel();
                restartLevel();
                resetHudLayout();
                break;
            }
          }
          else if (displayedItem == phaseCount && (actionKey == 8 || actionKey == 11))
          {
            handleInput();
          }
        }

        break;
      }

      default: break;
    }

    /* perform other animations */
    animateMenuRotation($delta);
  }


  private final void updateIntro(int $delta)
  {
    /* intro */
    updatePlayerTransform($delta);
    updateCamera($delta);

    switch (bonus)
    {
      case 0:
        // Phase 0 waits for 1000 ms of accumulated delta before moving on to phase 1.
        combo += $delta;

        if (combo > 1000)
        {
          bonus = 1;
        }
        break;

      case 1:
        // Phase 1 lowers elapsedTicks by 4 per call regardless of $delta, and stops at 2.
        elapsedTicks -= 4;

        if (elapsedTicks < 2)
        {
          bonus = 2;
          elapsedTicks = 2;
        }
        break;

      default:
        break;
    }

    /* check for direct input */
    clearKeys();
  }


  private final void updateRumble(int $delta)
  {
    switch (screenId)
    {
      /* play music when deemed appropriate */
      case 0:
      case 1:
      case 5:
      case 9:
      case 18:
      case 21:
        // Checked on every call, so track 1 is started on these screens whenever it is not
        // playing.
        if (!isMusicPlaying(1))
        {
          playMusic(1);
        }
        break;

      default:
        break;
    }
  }


// strings
  public static final String[] mainMenuItems =
  {
    "PLAY", "OPTIONS", "EXIT", "HELP", "HIGH SCORES", "ABOUT"
  };

  /**
   * Index 0 is NO and index 1 is YES, and the confirm handlers switch on these indices.
   */
  public static final String[] yesNoItems =
  {
    "NO", "YES"
  };

  /**
   * Indices match the options switch, and index 1 is skipped on screen 9.
   */
  public static final String[] optionItemsOn =
  {
    "RUMBLE: ON", "RESET GAME", "BACK", "MUSIC: ON"
  };

  public static final String[] pauseItems =
  {
    "RESUME", "EXIT TO MAIN MENU", "OPTIONS"
  };

  public int              mode;
  /**
   * volatile so a write from one thread is visible to another without locking.
   */
  public volatile boolean running;
  public Graphics3D       graphics3D;
  public Hashtable        actionTableCache;
  public boolean          musicEnabled;
  public boolean          rumbleEnabled;
  public int              campaignLevel;
  public int              comboCount3;
  public int              continuesLeft;
  public boolean          paused;
  public int              highScore;
  public MIDlet           midlet;
  public String           appVersion;
  public int              exitCounter;
  public int              counter;
  public int              timer;
  public int              blinkCount;
  /**
   * Six names and scores held in parallel, ascending by score, with index 5 the best.
   */
  public String[]         highScoreNames;
  public int[]            highScoreValues;
  public String           message;
  public int              charIndex;
  /**
   * Count of initials entered, 0..2 until the third commits.
   */
  public int              ammo2;
  public int              demoTimer;
  public int              elapsedTicks;
  public int              combo;
  public int              bonus;
  public int              phase;
  public AffineTrans      cameraTransform;
  public int              hudStatus;
  public String           levelName;
  public String[]         bodyPages;
  public int              linesPerPage;
  public Image            admiralPortrait;
  public int              pageCount;
  public int              ammoCount;
  public int              currentLine;
  public int              bulletCount;
  public String           footer;
  public int              countdown;
  public Image            backgroundImage2;
  public int              boostTimer;
  public int              flashTimer;
  public int              animFrame;

// models
  public Figure           activeFigure;
  public Figure           mainMenuFigure;
  public Figure           optionsMenuFigure;
  public Figure           confirmMenuFigure;
  public Figure           pauseMenuFigure;

  public AffineTrans      menuTransform;

  public int              currentState;
  public int              activeSubState;
  /**
   * Flip angle: 0..1024 while turning out, -1024..0 while turning in.
   */
  public int              jumpTimer;
  /**
   * Dial angle in 0..4095, with 4096 per full turn.
   */
  public int              actionTimer;
  public int              bossKillCount;
  /**
   * displayedItem is where the dial rests and phaseCount is where it is heading. They differ only
   * while the dial spins.
   */
  public int              displayedItem;
  public int              phaseCount;

  public boolean          bonusActive;

  public Image            bannerImage;
  public int              bannerY;
  public int              hudOffsetY;
  public int              screenId;
  public int              delayB;
  public int              hudBaseY;
  public int              animPhase;
  public int              energy;
  public int              hitCount;
  public int              comboCount2;
  public int              focusedItem;
  public int              score2;
  public int              dpadDirection;
  public int              dpadHold;
  public int              actionKey;

  public Vector3D         cameraPosition2;
}
