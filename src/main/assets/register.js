'use strict';
// The register page's script. Its rules (the payload for AndroidBridge, the backup) load under
// Node as well, for the tests; the rest runs only in the page.

const CHUNK = 8192; // base64 characters sent in one fileChunk call
const STORE = 'register';
const DEFAULT_SLOTS = [
  { name: 'صبح', start: '07:00', end: '11:30', active: true },
  { name: 'دوپہر', start: '13:00', end: '17:00', active: true },
  { name: 'شام', start: '17:00', end: '20:00', active: true },
];

function emptyData() {
  return {
    students: [], // {id, name, phone}
    slots: DEFAULT_SLOTS.map((s) => Object.assign({}, s)),
    marks: {}, // date -> slot -> student id -> 'p' (present) | 'l' (leave) | 'a' (absent)
    dayHoliday: {}, // date -> three booleans, the holiday switch
    holidays: [], // {start, end, slots}
    reminders: true,
  };
}

// Local date as yyyy-MM-dd, the form AlarmHelper and WidgetHelper compare.
function dateStr(d) {
  const p = (n) => String(n).padStart(2, '0');
  return d.getFullYear() + '-' + p(d.getMonth() + 1) + '-' + p(d.getDate());
}

function marksOf(data, date, slot) {
  return (data.marks[date] && data.marks[date][slot]) || {};
}

function switchedHoliday(data, date, slot) {
  return !!(data.dayHoliday[date] && data.dayHoliday[date][slot]);
}

function isHoliday(data, date, slot) {
  return switchedHoliday(data, date, slot) ||
    data.holidays.some((h) => date >= h.start && date <= h.end && h.slots.indexOf(slot) >= 0);
}

function activeSlots(data) {
  return [0, 1, 2].filter((s) => data.slots[s].active);
}

function counts(data, date, slot) {
  const m = marksOf(data, date, slot);
  const c = { tot: data.students.length, cp: 0, lv: 0, ab3: 0, u0: 0 };
  for (const st of data.students) {
    const v = m[st.id];
    if (v === 'p') c.cp++; else if (v === 'l') c.lv++; else if (v === 'a') c.ab3++; else c.u0++;
  }
  return c;
}

function dayRecord(data, date) {
  // With no slot active the widget takes all three, as WidgetLogic.cleanActive does.
  const active = activeSlots(data);
  const act = active.length ? active : [0, 1, 2];
  return {
    date: date,
    holiday: act.every((s) => isHoliday(data, date, s)),
    slots: [0, 1, 2].map((s) => counts(data, date, s)),
  };
}

// The payload that AlarmHelper and WidgetHelper read.
function buildPayload(data, now) {
  const today = dateStr(now);
  const yesterday = new Date(now.getFullYear(), now.getMonth(), now.getDate() - 1);
  const todayRecord = dayRecord(data, today);
  return {
    schedule: {
      active: activeSlots(data),
      start: data.slots.map((s) => s.start),
      end: data.slots.map((s) => s.end),
      names: data.slots.map((s) => s.name),
    },
    dayState: {
      date: today,
      marked: todayRecord.slots.map((c) => c.tot > 0 && c.u0 === 0),
      holiday: [0, 1, 2].map((s) => switchedHoliday(data, today, s)),
    },
    holidays: data.holidays,
    widget: { days: [todayRecord, dayRecord(data, dateStr(yesterday))] },
  };
}

// The backup: base64 of the data's UTF-8 JSON, in pieces of CHUNK characters.
function backupChunks(data) {
  const bytes = new TextEncoder().encode(JSON.stringify(data));
  let bin = '';
  for (const b of bytes) bin += String.fromCharCode(b);
  const b64 = btoa(bin);
  const out = [];
  for (let i = 0; i < b64.length; i += CHUNK) out.push(b64.slice(i, i + CHUNK));
  return out;
}

// A backup's text gives its data, or null when it is not a backup.
function parseBackup(text) {
  try {
    const d = JSON.parse(text);
    const ok = d && Array.isArray(d.students) && Array.isArray(d.slots) && d.slots.length === 3 &&
      d.marks && d.dayHoliday && Array.isArray(d.holidays);
    return ok ? d : null;
  } catch (e) {
    return null;
  }
}

function absenceText(data, student, slot, date) {
  return 'السلام علیکم، ' + student.name + ' آج ' + date + ' کو ' + data.slots[slot].name +
    ' کی کلاس میں غیر حاضر ہے۔';
}

function summaryText(data, slot, date) {
  const c = counts(data, date, slot);
  const m = marksOf(data, date, slot);
  const absent = data.students.filter((st) => m[st.id] === 'a').map((st) => st.name);
  return 'حاضری ' + data.slots[slot].name + ' — ' + date + '\n' +
    'کل: ' + c.tot + '\nحاضر: ' + c.cp + '\nغیر حاضر: ' + c.ab3 + '\nرخصت: ' + c.lv +
    (absent.length ? '\nغیر حاضر طلبہ: ' + absent.join('، ') : '');
}

if (typeof module !== 'undefined') {
  module.exports = { emptyData, dateStr, buildPayload, backupChunks, parseBackup, CHUNK };
}

if (typeof document !== 'undefined') {
  const $ = (id) => document.getElementById(id);
  const bridge = window.AndroidBridge;
  let data = parseBackup(localStorage.getItem(STORE)) || emptyData();
  let slot = 0; // the slot chosen for today's attendance

  const el = (tag, text, attrs) => {
    const e = document.createElement(tag);
    if (text != null) e.textContent = text;
    Object.assign(e, attrs || {});
    return e;
  };
  const say = (text) => { $('status').textContent = text; };

  function sendReminders() {
    if (!bridge) return;
    if (data.reminders) bridge.scheduleReminders(JSON.stringify(buildPayload(data, new Date())));
    $('notify-state').textContent = bridge.notificationsEnabled()
      ? 'اطلاعات فعال ہیں' : 'اطلاعات بند ہیں: اجازت دیں';
  }

  // Every change is stored, drawn and sent on.
  function changed() {
    localStorage.setItem(STORE, JSON.stringify(data));
    render();
    sendReminders();
  }

  function renderStudents() {
    const list = $('students');
    list.replaceChildren();
    for (const st of data.students) list.append(el('li', st.name + ' — ' + st.phone));
  }

  function renderSlots() {
    const box = $('slots');
    box.replaceChildren();
    data.slots.forEach((s, i) => {
      const row = el('div', null, { className: 'row' });
      const name = el('input', null, { value: s.name });
      const start = el('input', null, { type: 'time', value: s.start });
      const end = el('input', null, { type: 'time', value: s.end });
      const active = el('input', null, { type: 'checkbox', checked: s.active });
      name.onchange = () => { s.name = name.value; changed(); };
      start.onchange = () => { s.start = start.value; changed(); };
      end.onchange = () => { s.end = end.value; changed(); };
      active.onchange = () => { s.active = active.checked; changed(); };
      row.append(name, start, end, el('label', 'فعال'), active);
      box.append(row);
    });
  }

  function renderAttendance() {
    const today = dateStr(new Date());
    const pick = $('attend-slot');
    pick.replaceChildren();
    for (const s of activeSlots(data)) pick.append(el('option', data.slots[s].name, { value: s }));
    pick.value = slot;
    $('attend-holiday').checked = switchedHoliday(data, today, slot);

    const list = $('attend-list');
    list.replaceChildren();
    const m = marksOf(data, today, slot);
    for (const st of data.students) {
      const row = el('li');
      row.append(el('span', st.name));
      for (const [v, label] of [['p', 'حاضر'], ['l', 'رخصت'], ['a', 'غیر حاضر']]) {
        const b = el('button', label, { className: m[st.id] === v ? 'on' : '' });
        b.onclick = () => {
          data.marks[today] = data.marks[today] || {};
          data.marks[today][slot] = Object.assign(marksOf(data, today, slot), { [st.id]: v });
          changed();
        };
        row.append(b);
      }
      if (m[st.id] === 'a' && bridge) {
        const text = absenceText(data, st, slot, today);
        const wa = el('button', 'WhatsApp');
        wa.onclick = () => bridge.openWhatsApp(st.phone, text);
        const sms = el('button', 'SMS');
        sms.onclick = () => bridge.sendSms(st.phone, text);
        row.append(wa, sms);
      }
      list.append(row);
    }
  }

  function renderHolidays() {
    [0, 1, 2].forEach((s) => { $('holiday-name' + s).textContent = data.slots[s].name; });
    const list = $('holidays');
    list.replaceChildren();
    for (const h of data.holidays) {
      list.append(el('li', h.start + ' تا ' + h.end + ': ' + h.slots.map((s) => data.slots[s].name).join('، ')));
    }
  }

  function render() {
    if (activeSlots(data).indexOf(slot) < 0) slot = activeSlots(data)[0] || 0;
    renderStudents();
    renderSlots();
    renderAttendance();
    renderHolidays();
    $('reminders').checked = data.reminders;
  }

  $('add-student').onclick = () => {
    const name = $('student-name').value.trim();
    if (!name) { say('نام درج کریں'); return; }
    data.students.push({ id: Date.now().toString(36), name: name, phone: $('student-phone').value.trim() });
    $('student-name').value = '';
    $('student-phone').value = '';
    say('');
    changed();
  };

  $('attend-slot').onchange = () => { slot = Number($('attend-slot').value); render(); };
  $('attend-holiday').onchange = () => {
    const today = dateStr(new Date());
    data.dayHoliday[today] = data.dayHoliday[today] || [false, false, false];
    data.dayHoliday[today][slot] = $('attend-holiday').checked;
    changed();
  };
  $('share').onclick = () => bridge && bridge.shareText(summaryText(data, slot, dateStr(new Date())));

  $('add-holiday').onclick = () => {
    const start = $('holiday-start').value;
    const end = $('holiday-end').value;
    const slots = [0, 1, 2].filter((s) => $('holiday-slot' + s).checked);
    if (!start || !end || start > end || !slots.length) { say('تاریخیں اور اوقات درست چنیں'); return; }
    data.holidays.push({ start: start, end: end, slots: slots });
    say('');
    changed();
  };

  $('reminders').onchange = () => {
    data.reminders = $('reminders').checked;
    if (!data.reminders && bridge) bridge.cancelReminders();
    changed();
  };

  $('save').onclick = () => {
    if (!bridge) return;
    bridge.beginFile('register-' + dateStr(new Date()) + '.json', 'application/json');
    for (const piece of backupChunks(data)) bridge.fileChunk(piece);
    bridge.finishFile();
  };

  $('restore').onchange = () => {
    const file = $('restore').files[0];
    if (!file) return;
    const reader = new FileReader();
    reader.onload = () => {
      const d = parseBackup(reader.result);
      if (!d) { say('یہ بیک اپ فائل نہیں ہے'); return; }
      data = d;
      say('بیک اپ بحال ہو گیا');
      changed();
    };
    reader.readAsText(file);
    $('restore').value = '';
  };

  render();
  sendReminders();
}
