/*
 * Holds fixed UI strings for six currency codes, and each value's suffix names its currency. There
 * are three groups: a refresh-button label, a hint to double-tap back to exit, and a title,
 * description and button label for an update prompt. The strings sit in a companion object, so
 * callers read them as Currency fields without an instance. Nothing here picks a set for the
 * current currency.
 */
package com.RALMEZA

import android.app.Application

class Currency : Application() {
    companion object {
        /**
         * USD and PHP share the English label, while the other four are in their own languages.
         */
        val refresh_button_THB = "รีเฟรช"
        val refresh_button_VND = "Làm mới"
        val refresh_button_USD = "Refresh"
        val refresh_button_KHR = "ធ្វើឱ្យស្រស់"
        val refresh_button_CNY = "刷新"
        val refresh_button_PHP = "Refresh"
        val back_button_THB = "แตะปุ่มย้อนกลับสองครั้งเพื่ออก"
        val back_button_VND = "Nhấn đúp vào nút quay lại để thoát"
        val back_button_USD = "Double Tap back button to exit"
        val back_button_KHR = "ប៉ះប៊ូតុងថយក្រោយពីរដងដើម្បីចេញ"
        val back_button_CNY = "雙擊返回按鈕退出"
        val back_button_PHP = "I-double Tap ang back button para lumabas"
        /**
         * The update-prompt strings are grouped by currency rather than by field, unlike the two
         * groups above.
         */
        val title_THB = "อัพเดทใหม่พร้อมใช้งาน"
        val desc_THB = "ดูเหมือนว่าคุณมีแอปเวอร์ชันเก่า โปรดอัปเดตเพื่อรับคุณสมบัติล่าสุดและประสบการณ์ที่ดีที่สุด"
        val button_text_THB = "อัปเดต"
        val title_VND = "Có bản cập nhật mới"
        val desc_VND = "Có vẻ như bạn có phiên bản ứng dụng cũ hơn. Vui lòng cập nhật để nhận được các tính năng mới nhất và trải nghiệm tốt nhất."
        val button_text_VND = "CẬP NHẬT"
        val title_USD = "New Update Available"
        val desc_USD = "Looks like you have an older version of the app. Please update to get latest features and best experience."
        val button_text_USD = "UPDATE"
        val title_KHR = "ការអាប់ដេតថ្មីអាចរកបាន"
        val desc_KHR = "មើលទៅអ្នកមានកំណែចាស់នៃកម្មវិធី។ សូមអាប់ដេតដើម្បីទទួលបានមុខងារថ្មីៗ និងបទពិសោធន៍ដ៏ល្អបំផុត។"
        val button_text_KHR = "ធ្វើបច្ចុប្បន្នភាព"
        val title_CNY = "有新的更新可用"
        val desc_CNY = "看起來您使用的是舊版本的應用程序。請更新以獲得最新功能和最佳體驗。"
        val button_text_CNY = "更新"
        val title_PHP = "Available ang Bagong Update"
        val desc_PHP = "Mukhang mayroon kang mas lumang bersyon ng app. Mangyaring mag-update upang makakuha ng mga pinakabagong feature at pinakamahusay na karanasan."
        val button_text_PHP = "I-UPDATE"
    }
}
