package app;

import selmetro.core.GameController;
import selmetro.util.Archive;
import selmetro.util.KeyframeTable;
import javax.microedition.m3g.Node;

public final class GameScreen {

    // Префикс строки состояния
    public static String statusPrefix = "S:";

    public GameController controller;                      // Главный контроллер фреймворка
    public app.controllers.GameController logicController; // Логический контроллер игры
    public long startTime;            // Время начала отсчёта (System.currentTimeMillis)
    public boolean musicOn;
    public boolean defaultLoaded;
    public boolean loading;
    public boolean pending;
    public byte lastState;
    public byte action;
    public short actionDelay;         // Выбранный пункт текущего меню
    public byte side;
    public Channel[] slots;
    public Channel boardState;
    public byte anchor;               // Индекс первого слота для таймера
    public byte secondIndex;          // Индекс второго слота для таймера
    public byte weight;
    public Archive archive;
    public KeyframeTable mainMenu;
    public byte count;
    public short itemCount;           // Количество пунктов в текущем меню
    public byte count2;
    public byte altSlot;
    public byte keyHeld;
    public byte baseRatio;
    public byte fee;
    public byte mode;
    public byte phase;                // Текущая фаза экрана
    public byte[] keyA;
    public byte[] headerBlock;
    public byte[] digitBuffer = new byte[5];
    public int firstEntry;
    public int targetEntry;
    public int currentEntry;
    public int bonus2 = 0;
    public int columnOption = 1;
    public int otherCol;
    public int limit;
    public int ratio;
    public boolean busy;
    public int dialIndex = 0;
    public byte[] codeBuffer = new byte[12];  // Введённое имя (12 символов)
    public byte exitReturnPhase;      // Фаза, в которую возвращаемся из подтверждения выхода
    public byte gridRow;              // Строка в сетке букв
    public byte gridColumn;           // Столбец в сетке букв
    public byte inputLength;          // Длина введённого текста
    public byte returnPhase;          // Фаза, в которую возвращаемся после ввода букв
    public byte[] codeCopy = new byte[12];    // Редактируемая копия имени
    public byte[] timeText = new byte[5];     // Текстовый буфер для времени
    public long lastMinutes = 0L;     // Предыдущие минуты (для перерисовки)
    public long lastSeconds = 0L;     // Предыдущие секунды (для перерисовки)
    public byte[] emptyBuffer = new byte[1];
    public int refreshPending = 0;    // 1 = экран нужно обновить
    public app.controllers.LoadingTask loadingTask;

    public void handleMenuSelect() {
        busy = true;

        // Определяем целевое состояние в зависимости от нажатой кнопки
        if (actionDelay == 13 && (controller.pressedKeys & 0x10) > 0 || (controller.pressedKeys & 0x20) > 0) {
            phase = 3;
            actionDelay = 0;
            firstEntry = 147;
            targetEntry = 977;
            currentEntry = firstEntry;
            refreshPending = 1;
        } else if (actionDelay == 14 && (controller.pressedKeys & 0x10) > 0 || (controller.pressedKeys & 0x40) > 0 || (controller.pressedKeys & 0x100) > 0 || (controller.pressedKeys & 0x80) > 0) {
            phase = 1;
            actionDelay = 0;
            refreshPending = 1;
        }
        final int first = 3;                       // Первый прокручиваемый пункт
        // With first = 3 this gives end = 10: items 3..9 keep the highlight on visible row 3 while
        // the six-entry window scrolls, and items 10..14 move it down to rows 3..7.
        final int end = 15 - (6 - first) - 2;      // Пункт, с которого прокрутка закончена
        final int start = 147;                     // Начальный индекс в архиве

        // Определяем видимую позицию выделения и прокручиваем список
        int t = actionDelay;
        if (actionDelay >= first && actionDelay < end) {
            t = first;
            // The window starts at archive entry start + (actionDelay - first), so item 5 shows
            // entries 149..154 at entries 977..982.
            copyEntryRange(977, start + actionDelay - first, 6);
        } else if (actionDelay >= end) {
            // Past the scroll range the window is fixed and the highlight moves: item 12 gives t =
            // 12 - 7 = 5.
            t = actionDelay - (end - first);
            copyEntryRange(977, start + (end - first), 6);
        } else {
            copyEntryRange(977, start, 6);
        }

        // Выбираем кадр в зависимости от позиции
        if (t == 0) {
            // Each seek value is a multiple of 65536 plus a small number one higher per row
            // (262148 = 4*65536 + 4, 327685 = 5*65536 + 5); the pattern holds for every seek in
            // this class.
            mainMenu.seek(262148);
        } else if (t == 1) {
            mainMenu.seek(327685);
        } else if (t == 2) {
            mainMenu.seek(393222);
        } else if (t == 3) {
            // Если это начало или конец прокрутки, используем альтернативную графику
            if (actionDelay == first) {
                mainMenu.seek(458759);
            } else if (actionDelay == end) {
                mainMenu.seek(589833);
            } else {
                mainMenu.seek(524296);
            }
        } else if (t == 4) {
            mainMenu.seek(655370);
        } else if (t == 5) {
            mainMenu.seek(720907);
        }

        if (actionDelay == 0) {
            moveSelection(8, true);
            setFrameSet((byte)1);
            callback();
        } else if (actionDelay == 1) {
            moveSelection(8, false);
            setFrameSet((byte)2);
            callback();
        } else if (actionDelay == 2) {
            moveSelection(15, true);
            setFrameSet((byte)1);
        } else if (actionDelay == 3) {
            moveSelection(15, false);
            setFrameSet((byte)2);
        } else if (actionDelay == 4) {
            if ((controller.pressedKeys & 4) > 0) {
                dialIndex--;
            }
            if ((controller.pressedKeys & 8) > 0) {
                dialIndex++;
            }

            // dialIndex wraps within 0..6 in both directions: left from 0 gives 6, right from 6
            // gives 0.
            if (dialIndex > 6) {
                dialIndex = 0;
            } else if (dialIndex < 0) {
                dialIndex = 6;
            }

            callback();

            // The board is redrawn only when the dial actually moved, so the texture is not
            // rebuilt every frame.
            if ((controller.pressedKeys & 4) > 0) {
                boardState.update();
                refreshTexture();
            } else if ((controller.pressedKeys & 8) > 0) {
                boardState.update();
                refreshTexture();
            }

            setFrameSet((byte)1);
        } else if (actionDelay == 5) {
            moveSelection(0, false);
            moveSelection(6, false);
            setFrameSet((byte)2);
        } else if (actionDelay == 6) {
            moveSelection(1, false);
            setFrameSet((byte)2);
        } else if (actionDelay == 7) {
            moveSelection(13, true);
            setFrameSet((byte)1);
        } else if (actionDelay == 8) {
            moveSelection(13, false);
            setFrameSet((byte)2);
        } else if (actionDelay == 9) {
            moveSelection(3, true);
            setFrameSet((byte)1);
        } else if (actionDelay == 10) {
            moveSelection(3, false);
            setFrameSet((byte)2);
        } else if (actionDelay == 11) {
            moveSelection(14, true);
            setFrameSet((byte)1);
        } else if (actionDelay == 12) {
            moveSelection(14, false);
            setFrameSet((byte)2);
        } else if (actionDelay == 13) {
            mainMenu.seek(786444);
        } else if (actionDelay == 14) {
            mainMenu.seek(851981);
        }
    }

    /**
     * Обработка меню в фазе 3: выбор значений в четырёх полях и ввод имени.
     */
    public void updateSelection() {
        busy = false;
        int leftKey = 4;
        int rightKey = 8;

        // Unlike phase 2, these transitions also clear pressedKeys so the next phase does not
        // handle the same press again.
        if (actionDelay == 5 && (controller.pressedKeys & 0x10) > 0 || (controller.pressedKeys & 0x20) > 0) {
            phase = 4;
            actionDelay = 0;
            controller.pressedKeys = 0;
            refreshPending = 1;
        } else if (actionDelay == 6 && (controller.pressedKeys & 0x10) > 0 || (controller.pressedKeys & 0x40) > 0 || (controller.pressedKeys & 0x100) > 0 || (controller.pressedKeys & 0x80) > 0) {
            phase = 2;
            actionDelay = 0;
            controller.pressedKeys = 0;
            mainMenu.changed = true;
            refreshPending = 1;
            // Returning here skips the entry copies at the end of the method, so the fields are
            // not re-published on the way back to phase 2.
            return;  // Был переход, выходим
        }

        if (actionDelay == 0) {
            mainMenu.seek(2097184);
            if ((controller.pressedKeys & leftKey) > 0) {
                bonus2--;
                if (bonus2 < 0) {
                    bonus2 = 2;
                }
            } else if ((controller.pressedKeys & rightKey) > 0) {
                bonus2++;
                if (bonus2 > 2) {
                    bonus2 = 0;
                }
            }
        } else if (actionDelay == 1) {
            mainMenu.seek(2162721);
            if ((controller.pressedKeys & leftKey) > 0) {
                columnOption--;
                if (columnOption < 0) {
                    columnOption = 3;
                }
                // columnOption and otherCol must never be equal: after wrapping, one more step
                // skips the other column's value, then wraps again. For example, with otherCol 0
                // and columnOption 1, left gives 0, skips to -1 and wraps to 3.
                if (columnOption == otherCol) {
                    columnOption--;
                }
                if (columnOption < 0) {
                    columnOption = 3;
                }
            } else if ((controller.pressedKeys & rightKey) > 0) {
                columnOption++;
                if (columnOption > 3) {
                    columnOption = 0;
                }
                if (columnOption == otherCol) {
                    columnOption++;
                }
                if (columnOption > 3) {
                    columnOption = 0;
                }
            }
        } else if (actionDelay == 2) {
            mainMenu.seek(2228258);
            if ((controller.pressedKeys & leftKey) > 0) {
                otherCol--;
                if (otherCol < 0) {
                    otherCol = 3;
                }
                if (otherCol == columnOption) {
                    otherCol--;
                }
                if (otherCol < 0) {
                    otherCol = 3;
                }
            } else if ((controller.pressedKeys & rightKey) > 0) {
                otherCol++;
                if (otherCol > 3) {
                    otherCol = 0;
                }
                if (otherCol == columnOption) {
                    otherCol++;
                }
                if (otherCol > 3) {
                    otherCol = 0;
                }
            }
        } else if (actionDelay == 3) {
            mainMenu.seek(2293795);
            if ((controller.pressedKeys & leftKey) > 0) {
                limit--;
                if (limit < 0) {
                    limit = 11;
                }
            } else if ((controller.pressedKeys & rightKey) > 0) {
                limit++;
                if (limit > 11) {
                    limit = 0;
                }
            }
        } else if (actionDelay == 4) {
            mainMenu.seek(2359332);
            setFrameSet((byte)0);

            if ((controller.pressedKeys & 0x10) > 0) {  // Переход к вводу имени
                // returnPhase records that input started from phase 3, so confirming writes
                // codeCopy back into codeBuffer and not keyA.
                returnPhase = phase;
                phase = 6;
                gridRow = 0;
                gridColumn = 0;
                inputLength = 0;

                // Edits go to codeCopy so a cancel in the letter grid leaves codeBuffer unchanged.
                System.arraycopy(codeBuffer, 0, codeCopy, 0, 12);
                controller.setEntryString(1012, new String(codeBuffer));

                // Подсчитываем реальную длину имени (до первого 0)
                while (inputLength < codeCopy.length && codeCopy[inputLength] != 0) {
                    inputLength++;
                }

                refreshPending = 1;
            }
        } else if (actionDelay == 5) {
            mainMenu.seek(2424869);
        } else if (actionDelay == 6) {
            mainMenu.seek(2490406);
        }

        // Each option index is turned into an archive entry by adding a base: bonus2 0..2 maps to
        // 160..162, the columns 0..3 map to 163..166, and limit 0..11 maps to 167..178.
        controller.copyEntry(977, 160 + bonus2);
        controller.copyEntry(978, 163 + columnOption);
        controller.copyEntry(979, 163 + otherCol);
        controller.copyEntry(980, 167 + limit);
        controller.setEntryBytes(981, codeBuffer);
    }

    /**
     * Обработка меню в фазе 4.
     */
    public void handleTextField() {
        busy = true;

        if (actionDelay == 0 && (controller.pressedKeys & 0x10) > 0) {
            // The state is saved before the phase fields are reset and the loader and archive are
            // released.
            saveState();
            lastState = 1;
            action = 0;
            setAnimationsEnabled(false);
            refreshPending = 1;
            busy = false;
            onPause();

            // The loading task is cancelled before the archive is closed and both are nulled, so
            // no later frame applies a texture from a closed source.
            if (loadingTask != null) {
                loadingTask.cancel();
            }

            if (archive != null) {
                archive.close();
            }

            loadingTask = null;
            archive = null;
            saveRecords();
        } else if (actionDelay == 1 && (controller.pressedKeys & 0x10) > 0) {
            // Переход к подтверждению выхода
            exitReturnPhase = phase;
            phase = 7;
            // The confirmation opens on item 1, so one stray confirm press goes back rather than
            // exiting.
            actionDelay = 1;
            itemCount = 2;
            refreshPending = 1;
            busy = false;
        } else if (actionDelay == 2 && (controller.pressedKeys & 0x10) > 0 || (controller.pressedKeys & 0x40) > 0 || (controller.pressedKeys & 0x100) > 0 || (controller.pressedKeys & 0x80) > 0) {
            phase = 3;
            actionDelay = 0;
            controller.pressedKeys = 0;
            refreshPending = 1;
            busy = false;
        }

        // Обновляем анимацию
        if (actionDelay == 0) {
            mainMenu.seek(2555943);
        } else if (actionDelay == 1) {
            mainMenu.seek(2621480);
        } else if (actionDelay == 2) {
            mainMenu.seek(2687017);
        }
    }

    /**
     * Подтверждение выхода (фаза 7).
     */
    public void handleExitConfirm() {
        if (actionDelay == 0) {
            mainMenu.seek(1572888);
        } else if (actionDelay == 1) {
            mainMenu.seek(1638425);
        }

        if (actionDelay == 0 && (controller.pressedKeys & 0x10) > 0) {
            lastState = 1;
            action = 0;
            setAnimationsEnabled(false);
            // This copies slot 0 over the board values element by element; slot 0's values must be
            // at least as long as boardState.values.
            for (int i = 0; i < boardState.values.length; i++) {
                boardState.values[i] = slots[0].values[i];
            }
            refreshPending = 1;
            onPause();

            if (loadingTask != null) {
                loadingTask.cancel();
            }

            if (archive != null) {
                archive.close();
            }

            loadingTask = null;
            archive = null;
            return;
        }

        // Keys 0x40, 0x100 and 0x80 cancel the exit from either item and go back to the phase
        // saved in exitReturnPhase.
        if (actionDelay == 1 && (controller.pressedKeys & 0x10) > 0 || (controller.pressedKeys & 0x40) > 0 || (controller.pressedKeys & 0x100) > 0 || (controller.pressedKeys & 0x80) > 0) {
            phase = exitReturnPhase;
            actionDelay = 0;
            busy = false;
            refreshPending = 1;
        }
    }

    /**
     * Заполнение digitBuffer буквами.
     * Каждая буква записана в отдельную строку.
     */
    public void fillLetters() {
        // The buffer is cleared first so that bytes 1..4 stay zero and each entry holds a single
        // letter.
        for (int i = 0; i < digitBuffer.length; i++) {
            digitBuffer[i] = (byte)(0);
        }

        for (int p = 0; p < 26; p++) {  // Всего 26 букв
            // 65 is 'A'; with p from 0 to 25, entries 977..1002 receive 'A'..'Z'.
            char alphabet = 65;
            digitBuffer[0] = (byte)(alphabet + p);  // A, B, C, ...
            controller.setEntryBytes(977 + p, digitBuffer);
        }
    }

    /**
     * Ввод имени по буквам (фазы 5 и 6).
     * Сетка из 9 столбцов; строка 3 — подтверждение, строка 4 — отмена.
     */
    public void handleLetterInput() {
        int upKey = 1;
        int downKey = 2;
        int leftKey = 4;
        int rightKey = 8;

        fillLetters();

        if ((controller.pressedKeys & upKey) > 0) {
            gridRow--;
            if (gridRow < 0) {
                // Rows wrap within 0..4 and columns within 0..8, giving 27 cells in rows 0..2 plus
                // the two action rows.
                gridRow = 4;
            }
        } else if ((controller.pressedKeys & downKey) > 0) {
            gridRow++;
            if (gridRow > 4) {
                gridRow = 0;
            }
        }

        if ((controller.pressedKeys & leftKey) > 0) {
            gridColumn--;
            if (gridColumn < 0) {
                gridColumn = 8;
            }
        } else if ((controller.pressedKeys & rightKey) > 0) {
            gridColumn++;
            if (gridColumn >= 9) {
                gridColumn = 0;
            }
        }

        byte firstLetter = 65;

        // Key 0x40 leaves without copying codeCopy back, the same as choosing the cancel row.
        if ((controller.pressedKeys & 0x40) > 0) {
            phase = returnPhase;
            actionDelay = 0;
            refreshPending = 1;
        } else if ((controller.pressedKeys & 0x20) > 0 || (controller.pressedKeys & 0x10) > 0) {
            // Row 3 or 4 is handled before the column test, so their actions work from any column.
            if (gridRow == 3) {
                // Подтверждение
                if (returnPhase == 0) {
                    // codeCopy is copied back only for return phase 0 (into keyA) or phase 3 (into
                    // codeBuffer); any other return phase discards the edit.
                    System.arraycopy(codeCopy, 0, keyA, 0, 12);
                } else if (returnPhase == 3) {
                    System.arraycopy(codeCopy, 0, codeBuffer, 0, 12);
                }

                phase = returnPhase;
                actionDelay = 0;
                refreshPending = 1;
            } else if (gridRow == 4) {
                // Отмена
                phase = returnPhase;
                actionDelay = 0;
                refreshPending = 1;
            } else if (gridColumn == 8 && gridRow == 2) {
                // Удаление символа
                if (inputLength < 12 && codeCopy[inputLength] != 0) {
                    if (inputLength > 1) {
                        codeCopy[inputLength - 1] = 0;
                        inputLength--;
                    } else {
                        codeCopy[0] = 0;
                    }
                } else if (inputLength > 0) {
                    codeCopy[inputLength - 1] = 0;
                    inputLength--;
                } else {
                    codeCopy[0] = 0;
                }
            } else {
                // Once 12 characters are entered, further letter presses are ignored, which keeps
                // the index inside codeCopy.
                if (inputLength < 12) {
                    // The cell index becomes a letter offset: row 1, column 2 gives 'A' + 11 =
                    // 'L'.
                    codeCopy[inputLength] = (byte)(firstLetter + (gridColumn + (gridRow * 9)));
                    inputLength++;
                }
            }
        }

        // Перерисовка курсора
        if (phase == 6) {
            if (gridRow >= 0 && gridRow < 3) {
                mainMenu.seek(3735609);
            } else if (gridRow == 3) {
                mainMenu.seek(3801146);
            } else if (gridRow == 4) {
                mainMenu.seek(3866683);
            }
        } else if (phase == 5) {
            if (gridRow >= 0 && gridRow < 3) {
                mainMenu.seek(7536755);
            } else if (gridRow == 3) {
                mainMenu.seek(7602292);
            } else if (gridRow == 4) {
                mainMenu.seek(7667829);
            }
        }

        controller.setEntryString(1012, new String(""));
    }

    /**
     * Покадровое обновление: применяет загруженную текстуру и
     * вызывает обработчик текущей фазы.
     */
    public void updateState2() {
        int upKey = 1;  // up

        if ((controller.pressedKeys & upKey) > 0 || (controller.pressedKeys & 2) > 0) {
            ratio = 0;
        }

        // The texture is applied only when the loader reports step 6. The old texture is cleared
        // from unit 0 first, then the new one is bound to unit 1 and detached from the loader.
        if (loadingTask != null) {
            if (loadingTask.getStep() == 6) {
                applyTexture(boardState.getNode(), null, 0);
                applyTexture(boardState.getNode(), loadingTask.getTexture(), 1);
                loadingTask.attach(null, 0);
                ((Node)boardState.getNode()).setRenderingEnable(true);
            }
        }

        if ((controller.pressedKeys & 0x40) <= 0 && (controller.pressedKeys & 0x100) <= 0) {
            // Здесь для этих клавиш ничего не делается
        }

        // Переключение по фазам
        if (phase == 0) {
            // itemCount is set from the phase each frame before the handler runs. Phase 7 is
            // skipped because it keeps the count set when the exit prompt opened.
            itemCount = 7;
            processKeys();
        } else if (phase == 1) {
            itemCount = 10;
            processMenuInput();
        } else if (phase == 2) {
            itemCount = 15;
            handleMenuSelect();
        } else if (phase == 3) {
            itemCount = 7;
            updateSelection();
        } else if (phase == 4) {
            itemCount = 3;
            handleTextField();
        } else if (phase == 5) {
            itemCount = 0;
            handleLetterInput();
        } else if (phase == 6) {
            itemCount = 0;
            handleLetterInput();
        } else if (phase == 7) {
            handleExitConfirm();
        }
    }

    public void updateCountdown() {
        // State 0 shows a fixed 5:00, and state 2 returns before the entry is written, so the last
        // text stays on screen.
        if (logicController.state == 0) {
            // Фиксированное время 5:00
            timeText[0] = 0;
            timeText[1] = '5';
            timeText[2] = ':';
            timeText[3] = '0';
            timeText[4] = '0';
        } else {
            if (logicController.state == 2) {
                return;
            }
            // Отсчёт 5 минут
            long MAX_PLAY_TIME = 5 * 60 * 1000L;  // 300000 мс
            long elapsed = System.currentTimeMillis() - startTime;
            // Integer division rounds the remaining time toward zero, so 299 500 ms left shows
            // 4:59.
            long remaining = (MAX_PLAY_TIME - elapsed) / 1000L;

            long minutes = remaining / 60L;
            long seconds = remaining % 60L;
            // Once the time passes 300 000 ms the remainder turns negative, and the display clamps
            // to 0:00 instead of showing negative digits.
            if (remaining < 0L) {
                minutes = 0L;
                seconds = 0L;
            }

            timeText[0] = 0;
            // Minutes are written as a single digit, which is enough because the countdown never
            // starts above 5.
            timeText[1] = (byte) (48L + minutes);  // Минуты
            timeText[2] = 58;        // Двоеточие
            if (seconds < 10L) {
                timeText[3] = 48;
                timeText[4] = (byte) (48L + seconds);
            } else {
                timeText[3] = (byte) (48L + seconds / 10L);
                timeText[4] = (byte) (48L + seconds % 10L);
            }

            // The menu is marked changed only when the shown value changes, so the screen is
            // redrawn about once a second.
            if (minutes != lastMinutes || seconds != lastSeconds) {
                mainMenu.changed = true;
                lastMinutes = minutes;
                lastSeconds = seconds;
            }
        }

        controller.setEntryBytes(1012, timeText);
    }

    public void drawTimers() {
        emptyBuffer[0] = ' ';

        // secondsLeft is split by 10, not 60, giving two decimal digits; 37 shows as "37" and 7 as
        // " 7".
        if (slots[anchor].timed) {
            int remaining = slots[anchor].secondsLeft;
            int minutes = remaining / 10;
            int seconds = remaining % 10;
            // The first timer starts at byte 1 after a zero byte, while the second starts at byte
            // 0 and reuses the same headerBlock; each is sent to its entry before the buffer is
            // overwritten.
            headerBlock[0] = 0;

            if (minutes > 0) {
                headerBlock[1] = (byte)(48 + minutes);
            } else {
                headerBlock[1] = ' ';
            }

            headerBlock[2] = (byte)(48 + seconds);
            headerBlock[3] = ' ';
            controller.setEntryBytes(978, headerBlock);
        } else {
            // A slot without a timer shows a single space.
            controller.setEntryBytes(978, emptyBuffer);
        }

        if (slots[secondIndex].timed) {
            int remaining = slots[secondIndex].secondsLeft;
            int minutes = remaining / 10;
            int seconds = remaining % 10;

            if (minutes > 0) {
                headerBlock[0] = (byte)(48 + minutes);
            } else {
                headerBlock[0] = ' ';
            }

            headerBlock[1] = (byte)(48 + seconds);
            headerBlock[2] = ' ';
            controller.setEntryBytes(983, headerBlock);
        } else {
            controller.setEntryBytes(983, emptyBuffer);
        }
    }

}
