package com.dalrivo.alarm;

public final class R {
    private R() {
    }

    public static final class array {
        public static int alarm_tone_labels = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static int amber = 2131099675;
        public static int danger = 2131099694;
        public static int ic_launcher_background = 2131099743;
        public static int ink = 2131099744;
        public static int ink_muted = 2131099745;
        public static int lime = 2131099746;
        public static int lime_dark = 2131099747;
        public static int night = 2131100399;
        public static int surface = 2131100416;
        public static int surface_light = 2131100417;
        public static int violet = 2131100426;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_main = 2131230841;
        public static int bg_ring = 2131230842;
        public static int bg_wake_check = 2131230843;
        public static int ic_launcher_foreground = 2131230861;
        public static int ic_launcher_monochrome = 2131230862;
        public static int pill_lime = 2131230942;
        public static int pill_red = 2131230943;
        public static int spinner_background = 2131230944;

        private drawable() {
        }
    }

    public static final class id {
        public static int answer1 = 2131296330;
        public static int answer2 = 2131296331;
        public static int answer3 = 2131296332;
        public static int answer4 = 2131296333;
        public static int close_button = 2131296723;
        public static int dismissButton = 2131296397;
        public static int label_version = 2131296724;
        public static int mathLayout = 2131296495;
        public static int nextAlarmText = 2131296539;
        public static int parentPanel = 2131296725;
        public static int previewToneButton = 2131296579;
        public static int promptText = 2131296582;
        public static int reliabilityButton = 2131296586;
        public static int reliabilityText = 2131296587;
        public static int setAlarmButton = 2131296619;
        public static int shakeLayout = 2131296620;
        public static int statusText = 2131296649;
        public static int subText = 2131296652;
        public static int testAlarmButton = 2131296669;
        public static int testWakeCheckButton = 2131296670;
        public static int timeText = 2131296688;
        public static int toggleAlarmButton = 2131296693;
        public static int toneSpinner = 2131296694;
        public static int wakeCheckSwitch = 2131296718;
        public static int wakeCountdownProgress = 2131296719;
        public static int wakeCountdownText = 2131296720;
        public static int wakeSequenceText = 2131296721;
        public static int wakeYesButton = 2131296722;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_alarm_ring = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_wake_check = 2131492894;
        public static int privacypopup = 2131492973;
        public static int spinner_dropdown_item = 2131492971;
        public static int spinner_item = 2131492972;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int fix_reliability_settings = 2131689472;
        public static int math_question_progress = 2131689473;
        public static int wake_seconds_remaining = 2131689475;

        private plurals() {
        }
    }

    public static final class string {
        public static int alarm_armed = 2131755035;
        public static int alarm_disarmed = 2131755036;
        public static int alarm_off = 2131755037;
        public static int alarm_on = 2131755038;
        public static int alarm_saved = 2131755039;
        public static int app_name = 2131755041;
        public static int battery_missing = 2131755043;
        public static int brand_kicker = 2131755050;
        public static int brand_subtitle = 2131755051;
        public static int brand_title = 2131755052;
        public static int choose_alarm_hint = 2131755056;
        public static int disable_alarm = 2131755058;
        public static int dismiss_alarm = 2131755059;
        public static int enable_alarm = 2131755060;
        public static int exact_alarm_missing = 2131755063;
        public static int full_screen_missing = 2131755067;
        public static int hold_awake = 2131755069;
        public static int keep_holding = 2131755072;
        public static int label_version = 2131755221;
        public static int mission_complete = 2131755111;
        public static int mission_math_title = 2131755112;
        public static int mission_shake_title = 2131755113;
        public static int next_alarm = 2131755176;
        public static int no_accelerometer = 2131755177;
        public static int no_alarm_time = 2131755178;
        public static int notification_missing = 2131755179;
        public static int preview_playing = 2131755185;
        public static int preview_tone = 2131755186;
        public static int reliability_ready = 2131755187;
        public static int reliability_ready_button = 2131755188;
        public static int reliability_title = 2131755189;
        public static int ring_kicker = 2131755190;
        public static int set_alarm_time = 2131755195;
        public static int shake_instruction = 2131755196;
        public static int shake_progress = 2131755197;
        public static int shake_symbol = 2131755198;
        public static int sound_body = 2131755201;
        public static int sound_title = 2131755202;
        public static int tap_dismiss_hint = 2131755204;
        public static int test_alarm = 2131755205;
        public static int test_wake_check = 2131755206;
        public static int wake_check_body = 2131755207;
        public static int wake_check_kicker = 2131755208;
        public static int wake_check_number = 2131755209;
        public static int wake_check_schedule_off = 2131755210;
        public static int wake_check_schedule_on = 2131755211;
        public static int wake_check_test = 2131755212;
        public static int wake_check_title = 2131755213;
        public static int wake_checks_off = 2131755214;
        public static int wake_checks_on = 2131755215;
        public static int wake_checks_scheduled = 2131755216;
        public static int wake_defense_body = 2131755217;
        public static int wake_defense_title = 2131755218;
        public static int wake_initial_countdown = 2131755219;
        public static int wrong_restart = 2131755220;

        private string() {
        }
    }

    public static final class style {
        public static int DalrivoButton_Primary = 2131820854;
        public static int DalrivoButton_Secondary = 2131820855;
        public static int DalrivoCard = 2131820856;
        public static int Theme_DalrivoAlarm = 2131821172;

        private style() {
        }
    }
}
