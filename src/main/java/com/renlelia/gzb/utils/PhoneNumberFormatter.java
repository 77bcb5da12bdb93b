/*
 * Keeps an EditText showing a mobile number grouped as 3-4-4 digits, so 13812345678 shows as "138
 * 1234 5678". onTextChanged records whether the edit was a deletion and how far the cursor must
 * move past inserted spaces. afterTextChanged then rewrites the whole text and restores the cursor
 * from those fields.
 */
package com.renlelia.gzb.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * 手机号码输入 带空格效果的输入框
 */
public class PhoneNumberFormatter implements TextWatcher {
  private EditText mPhoneEdit;
  private int mBeforeLen = 0;
  private boolean isDel = false;
  private int offset = 0;// 修改位置偏移量
  private boolean isOffset = false;// 是否偏移

  public PhoneNumberFormatter(EditText editText) {
    this.mPhoneEdit = editText;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // Only the edit start is kept; after a deletion the cursor goes back there.
    mBeforeLen = start;
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // start 输入之前的光标位置
    // before 输入前选中的字符。 当连续复制字符时，就不为零。
    isDel = !(count != 0);
    // 判断光标是否在最后
    if (start + count == s.length()) {
      isOffset = false;
    } else {// 在中间
      isOffset = true;
      if (!isDel) {// 添加模式
        offset = 0;
        // Counts the spaces that end up ahead of the new text: pasting 5 digits at position 2 ends
        // at 7, past the break at 3, so offset is 1. Ending past 7 crosses both breaks and gives
        // 2.
        if (start <= 3) {// 前3位修改
          if (start + count > 7) {
            offset = 2;
          } else if (start + count > 3) {
            offset = 1;
          } else {
            offset = 0;
          }
        } else if (start <= 7) {
          if (start + count > 7) {
            offset = 1;
          } else {
            offset = 0;
          }
        }
      }
    }
  }

  @Override
  public void afterTextChanged(Editable s) {
    String contents = s.toString().replace(" ", "");
    if (isPhoneNumber(contents)) {
      // The listener is detached while replacing, since replace would otherwise re-enter
      // afterTextChanged.
      mPhoneEdit.removeTextChangedListener(this);
      s.replace(0, s.length(), format(contents));
      mPhoneEdit.addTextChangedListener(this);
      // 是否偏移
      if (isOffset) {
        // 判断增删
        if (isDel) {
          mPhoneEdit.setSelection(mBeforeLen);
        } else {
          mPhoneEdit.setSelection(mPhoneEdit.getSelectionEnd() + offset);
        }
      }
    } else {
      // Input that does not fit the mobile pattern only loses its spaces, so the grouping
      // disappears, for example for digits starting with 16.
      mPhoneEdit.removeTextChangedListener(this);
      s.replace(0, s.length(), contents);
      mPhoneEdit.addTextChangedListener(this);
    }
  }

  /**
   * 手机号码加空格
   * 
   * @param str 输入的手机号码
   * @return 加空格后的号码
   */
  private String format(String str) {
    StringBuilder sb = new StringBuilder();
    if (str.length() > 7) {
      sb.append(str.substring(0, 3)).append(" ").append(str.substring(3, 7)).append(" ").append(str.substring(7, str.length()));
    } else if (str.length() > 3) {
      sb.append(str.substring(0, 3)).append(" ").append(str.substring(3, str.length()));
    } else {
      sb.append(str);
    }
    return sb.toString();
  }

  /**
   * 是否为手机号
   * 
   * @param str 去除空格后的输入
   * @return 是否匹配手机号格式
   */
  private boolean isPhoneNumber(String str) {
    // Matches an optional leading 0, then 13x, 14x, 15x, 17x or 18x, then up to 8 more digits.
    // Fewer than three digits never match, and with a leading 0 the groups in format count that 0.
    Pattern p =
        Pattern.compile("^(0?)((13[0-9])|(14[0-9])|(15[0-9])|(17[0-9])|(18[0-9]))\\d{0,8}$");
    java.util.regex.Matcher match = p.matcher(str);
    if (match.matches()) {
      return true;
    } else {
      return false;
    }
  }

}
